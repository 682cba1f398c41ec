/*
 * Rewrites Japanese Go tournament text into simplified Chinese with two passes of regex
 * replacement. The first pass applies whole-term rules such as round numbers, match stages and
 * league names. The second maps single kanji and full-width punctuation to their simplified or
 * ASCII forms. Both tables are compiled once in static blocks, and convertGoTerms (or its array
 * wrapper) runs every compiled pattern over the whole string with replaceAll.
 */
package com.galtator.kifu.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoTermConverter {

    // 原始词汇映射表
    private static final Map<String, String> TERM_RULES = new LinkedHashMap<String, String>() {{

        // 赛事/轮次相关
        put("第(\\d+)回", "第$1届");
        // Values use $n group references that Matcher.replaceAll fills from the key's capture
        // groups, so "第3回" becomes "第3届" and "12回戦" becomes "第12轮".
        put("第(\\d+)期", "第$1期");
        put("(\\d+)回戦", "第$1轮");
        // An optional leading 第 is captured as group 1 and dropped, so "5局" and "第5局" both come
        // out as "第5局"; the 戦 rule below works the same way.
        put("(第?)(\\d+)局", "第$2局");
        put("(第?)(\\d+)戦", "第$2战");
        put("準決勝", "半决赛");

        // 胜负/比赛状态
        put("敗者組", "败者组");
        put("勝者組", "胜者组");
        put("勝部", "胜部");
        put("敗部", "败部");
        put("予選", "预选");
        put("本選", "本选");
        put("挑戦手合", "挑战赛");
        put("決定戦", "决定赛");
        put("挑戦者", "挑战者");
        put("対抗戦", "对抗赛");
        put("決勝", "决赛");
        put("五番勝負", "五番棋");
        put("三番勝負", "三番棋");
        put("一番勝負", "番棋");

        // 比赛体制
        put("リーグ", "联赛");
        // Whichever of "リーグ" and "Sリーグ" applies first, "Sリーグ" ends up as "S联赛", because the S is
        // untouched by the shorter rule.
        put("Sリーグ", "S联赛");
        put("Bリーグ", "B联赛");
        put("Cリーグ", "C联赛");
        put("オープン", "公开赛");

        // 属性/组织
        put("プロ", "职业");
        put("アマ", "业余");
        put("女流", "女子");
        put("シニア", "元老");
        put("レジェンド", "传奇");
    }};

    // 汉字异体/简繁偏旁规范表 (日文新字体、繁体 → 统一简体)
    private static final Map<String, String> CHARACTER_MAP = new HashMap<String, String>() {{
        // 汉字异体/简繁偏旁
        put("囲", "围"); put("碁", "棋"); put("盃", "杯"); put("戦", "战");
        // Every key here is one character with no regex meaning, so each compiled pattern replaces
        // all literal occurrences of that character.
        put("強", "强"); put("組", "组"); put("勝", "胜"); put("敗", "败");
        put("負", "负"); put("選", "选"); put("対", "对"); put("協", "协");
        put("広", "广"); put("報", "报"); put("発", "发"); put("栄", "荣");
        put("県", "县"); put("職", "职"); put("業", "业"); put("楽", "乐");
        put("団", "团"); put("権", "权"); put("観", "观"); put("応", "应");
        put("総", "总"); put("実", "实"); put("奨", "奖"); put("伝", "传");
        put("価", "价"); put("児", "儿"); put("図", "图"); put("売", "卖");
        put("変", "变"); put("参", "参"); put("収", "收"); put("周", "周");
        put("呼", "呼"); put("固", "固"); put("型", "型"); put("増", "增");
        put("圧", "压"); put("委", "委"); put("季", "季"); put("官", "官");
        put("定", "定"); put("審", "审"); put("層", "层"); put("布", "布");
        put("師", "师"); put("帯", "带"); put("幹", "干"); put("庁", "厅");
        put("延", "延"); put("建", "建"); put("従", "从"); put("復", "复");
        put("態", "态"); put("愛", "爱"); put("慣", "惯"); put("房", "房");
        put("技", "技"); put("担", "担"); put("拠", "据"); put("推", "推");
        put("教", "教"); put("断", "断"); put("既", "既"); put("曜", "曜");
        put("構", "构"); put("様", "样"); put("標", "标"); put("機", "机");
        put("横", "横"); put("橋", "桥"); put("歳", "岁"); put("歴", "历");
        put("帰", "归"); put("殺", "杀"); put("毒", "毒"); put("比", "比");
        put("況", "况"); put("河", "河"); put("油", "油"); put("注", "注");
        put("洗", "洗"); put("活", "活"); put("流", "流"); put("測", "测");
        put("済", "济"); put("渋", "涩"); put("減", "减"); put("渡", "渡");
        put("温", "温"); put("満", "满"); put("演", "演"); put("焼", "烧");
        put("照", "照"); put("熱", "热"); put("牧", "牧"); put("特", "特");
        put("現", "现"); put("産", "产"); put("疑", "疑"); put("痛", "痛");
        put("登", "登"); put("皇", "皇"); put("益", "益"); put("真", "真");
        put("眼", "眼"); put("着", "着"); put("短", "短"); put("研", "研");
        put("確", "确"); put("示", "示"); put("祭", "祭"); put("福", "福");
        put("積", "积"); put("競", "竞"); put("筆", "笔"); put("精", "精");
        put("紀", "纪"); put("約", "约"); put("級", "级"); put("結", "结");
        put("統", "统"); put("経", "经"); put("給", "给"); put("続", "续");
        put("線", "线"); put("練", "练"); put("縁", "缘"); put("縮", "缩");
        put("署", "署"); put("群", "群"); put("義", "义"); put("習", "习");
        put("者", "者"); put("能", "能"); put("脈", "脉"); put("臨", "临");
        put("興", "兴"); put("芸", "艺"); put("蔵", "藏"); put("薬", "药");
        put("術", "术"); put("複", "复"); put("見", "见"); put("規", "规");
        put("視", "视"); put("覚", "觉"); put("訓", "训"); put("記", "记");
        put("設", "设"); put("許", "许"); put("証", "证"); put("評", "评");
        put("試", "试"); put("話", "话"); put("詳", "详"); put("語", "语");
        put("説", "说"); put("読", "读"); put("調", "调"); put("談", "谈");
        put("論", "论"); put("諸", "诸"); put("誕", "诞"); put("講", "讲");
        put("謝", "谢"); put("識", "识"); put("護", "护"); put("豊", "丰");
        put("財", "财"); put("貧", "贫"); put("貨", "货"); put("費", "费");
        put("賞", "赏"); put("質", "质"); put("購", "购"); put("贈", "赠");
        put("超", "超"); put("越", "越"); put("足", "足"); put("軽", "轻");
        put("輪", "轮"); put("輸", "输"); put("農", "农"); put("辺", "边");
        put("連", "连"); put("遅", "迟"); put("適", "适"); put("遺", "遗");
        put("録", "录"); put("鉄", "铁"); put("鉱", "矿"); put("銀", "银");
        put("銅", "铜"); put("鋼", "钢"); put("錬", "炼"); put("関", "关");
        put("防", "防"); put("限", "限"); put("除", "除"); put("険", "险");
        put("随", "随"); put("陽", "阳"); put("雑", "杂"); put("離", "离");
        put("難", "难"); put("革", "革"); put("響", "响"); put("預", "预");
        put("領", "领"); put("額", "额"); put("飼", "饲"); put("館", "馆");
        put("験", "验"); put("騎", "骑"); put("驚", "惊"); put("高", "高");
        put("魚", "鱼"); put("鳥", "鸟"); put("麦", "麦"); put("黄", "黄");
        put("黒", "黑"); put("鼻", "鼻"); put("齢", "龄");
        put("薫", "薰"); put("桜", "樱"); put("斉", "齐"); put("斎", "斋");
        put("穂", "穗"); put("浜", "滨"); put("瀬", "濑"); put("冨", "富");
        put("峯", "峰");

        // 特殊字符/标点符号
        put("・", "·");
        put("－", "-");
        put("〜", "~");
        put("　", " ");
        put("（", "(");
        put("）", ")");
    }};

    // 预编译正则表达式以提高性能
    private static final Map<Pattern, String> COMPILED_CHARACTER_PATTERNS = new HashMap<>();

    static {
        // Static initialisers run in textual order, so CHARACTER_MAP must be declared above this
        // block or the loop would see null.
        for (Map.Entry<String, String> entry : CHARACTER_MAP.entrySet()) {
            try {
                COMPILED_CHARACTER_PATTERNS.put(
                        Pattern.compile(entry.getKey()),
                        entry.getValue()
                );
            } catch (Exception e) {
                // A key that fails to compile is logged and left out, so that rule never applies,
                // and the other entries still load.
                System.err.println("Invalid pattern: " + entry.getKey());
            }
        }
    }

    // 预编译正则表达式以提高性能
    private static final Map<Pattern, String> COMPILED_TERM_PATTERNS = new LinkedHashMap<>();

    static {
        // Same compilation step for the whole-term table; it depends on TERM_RULES being declared
        // above it.
        for (Map.Entry<String, String> entry : TERM_RULES.entrySet()) {
            try {
                COMPILED_TERM_PATTERNS.put(
                        Pattern.compile(entry.getKey()),
                        entry.getValue()
                );
            } catch (Exception e) {
                System.err.println("Invalid pattern: " + entry.getKey());
            }
        }
    }

    /**
     * 将日文围棋词汇翻译为中文
     * @param input 需要翻译的包含围棋术语的日文文本
     * @return 翻译后的中文文本
     */
    public static String convertGoTerms(String input) {
        // Null and empty input are returned unchanged, with no pattern work.
        if (input == null || input.isEmpty()) {
            return input;
        }

        // 先使用TERM_RULES进行替换
        String result = input;
        // The whole-term pass runs on the untouched text because its keys are written with
        // Japanese forms such as 戦 and 勝. After the character pass, "3回戦" would read "3回战" and no
        // longer match "(\d+)回戦".
        for (Map.Entry<Pattern, String> entry : COMPILED_TERM_PATTERNS.entrySet()) {
            Matcher matcher = entry.getKey().matcher(result);
            result = matcher.replaceAll(entry.getValue());
        }

        // 再使用CHARACTER_MAP进行替换
        for (Map.Entry<Pattern, String> entry : COMPILED_CHARACTER_PATTERNS.entrySet()) {
            Matcher matcher = entry.getKey().matcher(result);
            result = matcher.replaceAll(entry.getValue());
        }

        return result;
    }

    /**
     * 批量处理多个字符串
     * @param inputs 输入字符串数组
     * @return 处理后的字符串数组
     */
    public static String[] convertGoTermsBatch(String[] inputs) {
        // A null array gives null. Otherwise the output has the same length and order, and null or
        // empty elements pass through unchanged.
        if (inputs == null) {
            return null;
        }

        String[] results = new String[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            results[i] = convertGoTerms(inputs[i]);
        }

        return results;
    }
}
