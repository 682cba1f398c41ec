/*
 * Joins several list adapters into one list, with a header row before each section's rows. locate
 * maps every position to a section and a row within it, and the item, type, enabled and view
 * methods all go through that mapping. Headers are disabled so they take no clicks, and their
 * TextViews are built here.
 */
package com.galtator.kifu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections, each a header row with its title followed by the rows of its adapter.
 * View type 0 is the header; each section's own types follow, so rows recycle only among their kind.
 */
public class SeparatedListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<String> titles = new ArrayList<>();
    private final List<Adapter> sections = new ArrayList<>();

    public SeparatedListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addSection(String title, Adapter adapter) {
        titles.add(title);
        sections.add(adapter);
    }

    // Returns {section, row in its adapter}; row -1 is the section's header.
    private int[] locate(int position) {
        int i = 0;
        // Each section takes its count plus one for its header. With sections of 3 and 2 rows,
        // position 3 gives {0, 2}. Position 4 is above 3, so it drops 4 to become 0 in section 1,
        // giving {1, -1}. Positions must stay below getCount, or the loop passes the last section.
        while (position > sections.get(i).getCount()) {
            position -= sections.get(i).getCount() + 1;
            i++;
        }
        return new int[]{i, position - 1};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter a : sections) count += a.getCount() + 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] p = locate(position);
        return p[1] < 0 ? titles.get(p[0]) : sections.get(p[0]).getItem(p[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Adapter a : sections) count += a.getViewTypeCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] p = locate(position);
        if (p[1] < 0) return 0;
        // Types are offset past the header's 0 and all earlier sections' types. With sections of 2
        // and 3 types, a row of type 1 in the second section gets 1 + 2 + 1 = 4, inside the count
        // of 6.
        int type = 1;
        for (int i = 0; i < p[0]; i++) type += sections.get(i).getViewTypeCount();
        return type + sections.get(p[0]).getItemViewType(p[1]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] p = locate(position);
        if (p[1] >= 0) return sections.get(p[0]).getView(p[1], convertView, parent);
        // The view handed back for a header was built for type 0, which only headers use, so the
        // cast holds.
        TextView header = (TextView) convertView;
        if (header == null) {
            header = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setBackgroundColor(0xffdddddd);
        }
        header.setText(titles.get(p[0]));
        return header;
    }
}
