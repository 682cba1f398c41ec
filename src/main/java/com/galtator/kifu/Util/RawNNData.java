/*
 * Parses a whitespace-separated neural network result into per-point policy and ownership grids
 * plus a few global values, then ranks the policy grid to keep up to three best points. The
 * constructor allocates both grids, lets parse fill them from keyword-led sections, and only
 * afterwards runs calculateTopCandidates, which reads policyGrid and so depends on that order.
 * Cells that are never read, or that hold unparsable text, stay 0.
 */
package com.galtator.kifu.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * 职责：解析神经网络结果字符串数据
 * <p>
 * 注意：policyGrid 和 ownershipGrid 采用 <b>[Row][Col]</b> 逻辑存储
 * (即第一维是行号 y，第二维是列号 x，对应标准的行/列逻辑)
 */
public class RawNNData {

    // Policy 数据 [Row][Col] -> [y][x]
    public float[][] policyGrid;

    // 形势判断数据 (所有点的归属) [Row][Col] -> [y][x]
    public float[][] ownershipGrid;

    // 全局数值
    public float whiteWin;
    public float whiteLoss;
    public float whiteLead;
    public float noResult;
    public float policyPass; // Pass 的概率

    // 前三个最高概率点
    public String[] topCandidates;
    /**
     * Parallel to topCandidates: topProbs[i] is the policy value of topCandidates[i], and both
     * arrays have the same length, from 0 to 3.
     */
    public float[] topProbs;

    public RawNNData(String jniString, int boardSize) {
        // 初始化 [board_y][board_x]
        this.policyGrid = new float[boardSize][boardSize];
        this.ownershipGrid = new float[boardSize][boardSize];
        parse(jniString, boardSize);
        calculateTopCandidates(boardSize);
    }

    private void parse(String data, int boardSize) {
        Scanner scanner = new Scanner(data);
        // 使用 US Locale 防止小数点符号不同导致的解析错误
        scanner.useLocale(Locale.US);

        // NONE reads key/value pairs; POLICY or OWNERSHIP makes the next non-keyword token start a
        // full grid read.
        Mode mode = Mode.NONE;

        while (scanner.hasNext()) {
            // Section keywords are checked before any value is read, so each one only switches
            // mode; the grid itself is consumed on the next pass of the loop.
            if (scanner.hasNext("policy")) {
                scanner.next(); // 消耗 "policy"
                mode = Mode.POLICY;
            } else if (scanner.hasNext("whiteOwnership")) {
                scanner.next(); // 消耗 "whiteOwnership"
                mode = Mode.OWNERSHIP;
            } else if (scanner.hasNext("policyPass")) {
                scanner.next();
                // If policyPass is not followed by a float, only the keyword is consumed and the
                // next token is handled on the next pass.
                if (scanner.hasNextFloat()) policyPass = scanner.nextFloat();
            } else {
                // 处理不同模式下的数据
                if (mode == Mode.NONE) {
                    // 模式：解析全局数值
                    String key = scanner.next();
                    // An unknown key still consumes its float, so a stray pair such as foo 0.5 is
                    // skipped whole; a key with no float after it consumes just itself.
                    if (scanner.hasNextFloat()) {
                        float val = scanner.nextFloat();
                        switch (key) {
                            case "whiteWin": whiteWin = val; break;
                            case "whiteLoss": whiteLoss = val; break;
                            case "noResult": noResult = val; break;
                            case "whiteLead": whiteLead = val; break;
                        }
                    }
                } else if (mode == Mode.POLICY || mode == Mode.OWNERSHIP) {
                    // 模式：解析网格数据，按 [Row][Col] 顺序读取
                    // 外层循环遍历行，内层遍历列
                    for (int r = 0; r < boardSize; r++) {
                        // Reads exactly boardSize*boardSize tokens in row-major order, for example
                        // 361 for a 19 board, whatever those tokens are; if the input ends early,
                        // the remaining cells keep 0.
                        for (int c = 0; c < boardSize; c++) {
                            if (scanner.hasNext()) {
                                String token = scanner.next();
                                float value;
                                // 处理 "NAN" 或其他无效字符
                                if (token.equalsIgnoreCase("NAN")) {
                                    value = 0.0f;
                                } else {
                                    try {
                                        value = Float.parseFloat(token);
                                    } catch (NumberFormatException e) {
                                        value = 0.0f;
                                    }
                                }

                                // 直接按 [Row][Col] 存入 [y][x] 数组
                                if (mode == Mode.POLICY) {
                                    policyGrid[r][c] = value;
                                } else {
                                    ownershipGrid[r][c] = value;
                                }
                            }
                        }
                    }
                    // 读完这一大块网格后，重置模式，等待下一个关键词
                    mode = Mode.NONE;
                }
            }
        }
        scanner.close();
    }

    /**
     * Collects points whose policy is above 0.0001 (NaN excluded), sorts them by descending
     * probability and keeps the first three. Collections.sort is stable, so equal probabilities
     * keep row-major order. Example: 0.5 at row 3 col 15, 0.2 at row 15 col 3 and 0.00005
     * everywhere else give two candidates in that order and arrays of length 2; an all-zero grid
     * gives empty arrays.
     */
    private void calculateTopCandidates(int boardSize) {
        List<Move> moves = new ArrayList<>();
        for (int r = 0; r < boardSize; r++) {
            for (int c = 0; c < boardSize; c++) {
                // 过滤概率极低或无效的点
                float p = policyGrid[r][c];
                if (p > 0.0001f && !Float.isNaN(p)) {
                    moves.add(new Move(r, c, p));
                }
            }
        }

        // 按概率降序排序
        Collections.sort(moves, (o1, o2) -> Float.compare(o2.prob, o1.prob));

        int top = 3;
        int count = Math.min(moves.size(), top);
        topCandidates = new String[count];
        topProbs = new float[count];

        for (int i = 0; i < count; i++) {
            Move m = moves.get(i);
            // 坐标转为字符串，传入 x(列)、y(行)
            topCandidates[i] = Util._point2str(m.col, m.row, boardSize);
            topProbs[i] = m.prob;
        }
    }

    private enum Mode { NONE, POLICY, OWNERSHIP }

    /**
     * Holds one grid point and its policy value only while candidates are ranked.
     */
    private static class Move {
        int row; // y轴坐标 (0 to size-1)
        int col; // x轴坐标 (0 to size-1)
        float prob;

        public Move(int r, int c, float p) {
            this.row = r;
            this.col = c;
            this.prob = p;
        }
    }
}
