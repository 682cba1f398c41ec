/*
 * Turns KataGo text and JSON output into KatagoMoveInfo records, one per candidate move, and
 * writes them back out as a JSON string. parseRootInfo and parseKatagoInfo cut raw text into
 * key/value blocks and pass each one to parseBlock, which fills the fields it recognises.
 * parseOwnership reads a separate flat list of numbers into a square board. parseXAIJson and
 * toXAIJsonString convert between a move-keyed map and a JSON object: winrate, scoreMean, visits
 * and pv go both ways, and scoreStdev is only written. All methods are static and share no state.
 */
package com.galtator.kifu.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 数据模型：存储一个坐标(Move)的所有属性
 */
public class KatagoMoveInfo {
    // 坐标 (如 "Q16", 或特殊标记 "root")
    public String move;

    // --- 核心指标 ---
    public int visits = 0;          // 搜索节点数 (可靠性)
    public double utility = 0.0;    // 效用
    public double winrate = 0.0;    // 胜率 (0.0 - 1.0)
    public double scoreMean = 0.0;  // 目差
    public double scoreStdev = 0.0; // 标准差 (越小越确定)
    public double scoreLead = 0.0;  // 领先目数
    public double prior = 0.0;      // 策略先验概率 (直觉)
    public int order = 0;           // 搜索顺序
    /**
     * Set to true whenever an isSymmetryOf token appears in the block; the move it refers to is
     * not kept.
     */
    public boolean isSymmetry = false; // 是否是对称点

    // --- 思路 ---
    public String pv = "";          // 变例序列 (Principal Variation)

    @Override
    public String toString() {
        // The win rate is shown as a percentage with two decimals, e.g. 0.5234 prints as "52.34%".
        return "Move: " + move +
                " | Win: " + String.format("%.2f%%", winrate * 100) +
                " | Visits: " + visits +
                " | Order: " + order +
                " | PV: " + pv;
    }

    /**
     * 解析专门的 rootInfo 块
     */
    public static KatagoMoveInfo parseRootInfo(String rawResponse) {
        if (rawResponse == null || !rawResponse.contains("rootInfo")) return null;

        int start = rawResponse.indexOf("rootInfo");
        if (start == -1) return null;

        // 截取到下一个换行或 "play " 的位置
        String content = rawResponse.substring(start + 8).trim();
        // The block ends at the first newline or the first "play ", whichever comes first, or at
        // the end of the text if neither appears. For example, "rootInfo visits 200 winrate
        // 0.48\ninfo move …" gives "visits 200 winrate 0.48".
        int end = content.length();
        int nextNewline = content.indexOf("\n");
        if (nextNewline != -1 && nextNewline < end) end = nextNewline;
        int nextPlay = content.indexOf("play ");
        if (nextPlay != -1 && nextPlay < end) end = nextPlay;

        String block = content.substring(0, end).trim();
        // The record is keyed "root" instead of a board coordinate.
        return parseBlock("root", block);
    }

    /**
     * 批量解析 info move 块
     */
    public static Map<String, KatagoMoveInfo> parseKatagoInfo(String rawResponse) {
        Map<String, KatagoMoveInfo> result = new HashMap<>();
        if (rawResponse == null || !rawResponse.contains("info move")) return result;

        // Splitting on the marker leaves one part per move, such as "Q16 visits 50 winrate 0.51 pv
        // Q16 D4". The empty part before a leading marker is skipped below.
        String[] parts = rawResponse.split("info move\\s+");
        for (String part : parts) {
            part = part.trim();
            if (part.isEmpty()) continue;
            int firstSpace = part.indexOf(' ');
            if (firstSpace == -1) continue;
            // The first word of each part is taken as the move and the rest is parsed as key/value
            // pairs; a part with no space holds no data and is skipped.
            String moveKey = part.substring(0, firstSpace);
            String content = part.substring(firstSpace).trim();
            KatagoMoveInfo info = parseBlock(moveKey, content);
            if (info != null) {
                // If a move appears twice, the later block replaces the earlier one in the map.
                result.put(info.move, info);
            }
        }
        return result;
    }

    /**
     * 解析 Ownership 数据
     * @param response 原始的 query 响应
     * @param boardSize 棋盘大小 (如 19)
     * @return 二维浮点数组 [y][x]
     */
    public static float[][] parseOwnership(String response, int boardSize) {
        if (response == null || !response.contains("ownership")) return null;
        try {
            int start = response.indexOf("ownership");
            if (start == -1) return null;
            // Skips the 9 characters of "ownership" so that tokenising starts at the values.
            start += 9;
            String content = response.substring(start).trim();
            String[] tokens = content.split("\\s+");

            float[][] board = new float[boardSize][boardSize];
            int totalPoints = boardSize * boardSize;
            int validCount = 0;

            for (String token : tokens) {
                // Tokens after the board is full are ignored, so trailing text cannot shift or
                // overflow the grid.
                if (validCount >= totalPoints) break;

                // 只接受数字 token：可选的负号 + 数字 + 可选的小数点 + 数字 + 可选的科学计数法(e/E)
                // 这样 "->", "N1" 等普通单词会被跳过
                if (!token.matches("-?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
                    continue;
                }

                try {
                    float val = Float.parseFloat(token);
                    // 只有确认它是数字了，才占用一个格子，按行优先填充
                    int y = validCount / boardSize;
                    int x = validCount % boardSize;
                    board[y][x] = val;
                    validCount++;
                } catch (NumberFormatException e) {
                    // 无法解析的数字跳过不计数，防止错位
                }
            }

            // A short list still returns a board; the cells never reached stay 0.
            if (validCount < totalPoints) {
                System.err.println("Ownership 解析警告: 预期 " + totalPoints + " 个点，实际只读到 " + validCount);
            }

            return board;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Map<String, KatagoMoveInfo> parseXAIJson(String json) {
        Map<String, KatagoMoveInfo> result = new HashMap<>();
        if (json == null || json.isEmpty()) return result;

        try {
            // 解析整个大 JSON
            JSONObject rootJson = new JSONObject(json);

            // 遍历所有 Key，只处理值为对象的坐标项
            Iterator<String> keys = rootJson.keys();
            while (keys.hasNext()) {
                String moveKey = keys.next();

                // 1. 安全获取：如果不是对象，optJSONObject 会返回 null
                JSONObject posData = rootJson.optJSONObject(moveKey);
                // Top-level entries whose value is not a JSON object, such as numbers or strings,
                // are skipped.
                if (posData == null) continue;

                // 2. 构建对象
                KatagoMoveInfo info = new KatagoMoveInfo();

                info.move = moveKey;
                // Only these four fields are read; missing ones take the defaults given here, and
                // utility, prior, order and the other fields stay at 0.
                info.winrate = posData.optDouble("winrate", 0.0);
                info.scoreMean = posData.optDouble("scoreMean", 0.0);
                info.visits = posData.optInt("visits", 0);
                info.pv = posData.optString("pv", "");

                // 添加到结果集
                result.put(moveKey, info);
            }
        } catch (Exception e) {
            // Entries read before an error stay in the map. Text that is not a JSON object at all
            // fails in the constructor and leaves the map empty.
            e.printStackTrace();
        }
        return result;
    }

    // --- 内部公用解析逻辑 ---
    // 同时支持 info move 和 rootInfo 的解析逻辑

    private static KatagoMoveInfo parseBlock(String moveKey, String block) {
        KatagoMoveInfo info = new KatagoMoveInfo();
        info.move = moveKey;

        // The block is read as alternating key/value tokens. Unknown tokens match no case and are
        // stepped over one at a time.
        String[] tokens = block.split("\\s+");
        try {
            for (int i = 0; i < tokens.length; i++) {
                String key = tokens[i];

                // 特殊处理 pv，因为它是变长的，且后面不需要 value 下标
                if (!key.equals("pv") && i + 1 >= tokens.length) break;

                switch (key) {
                    // Each known key consumes the next token as its value through ++i; the check
                    // above ensures that token exists.
                    case "visits": info.visits = Integer.parseInt(tokens[++i]); break;
                    case "utility": info.utility = Double.parseDouble(tokens[++i]); break;
                    case "winrate": info.winrate = Double.parseDouble(tokens[++i]); break;
                    case "scoreMean": info.scoreMean = Double.parseDouble(tokens[++i]); break;
                    case "scoreStdev": info.scoreStdev = Double.parseDouble(tokens[++i]); break;
                    case "scoreLead": info.scoreLead = Double.parseDouble(tokens[++i]); break;
                    case "prior": info.prior = Double.parseDouble(tokens[++i]); break;
                    case "order": info.order = Integer.parseInt(tokens[++i]); break;
                    case "isSymmetryOf":
                        info.isSymmetry = true;
                        // The coordinate after isSymmetryOf is skipped, not recorded.
                        i += 1;
                        break;
                    case "pv":
                        StringBuilder pv = new StringBuilder();
                        // pv is allowed as the last token and then gives an empty string.
                        i++; // 移动到 pv 的下一个 token

                        while (i < tokens.length) {
                            String coord = tokens[i];

                            // 只收集合法的落子坐标 (A-Z 除了 I, 1-2 位数字) 或 pass，
                            // 遇到其他任何 token 即认为 PV 部分结束
                            if (!coord.equalsIgnoreCase("pass") && !coord.matches("[A-HJ-Z][0-9]{1,2}")) {
                                // Collection stops at the first token that is neither a
                                // capital-letter coordinate nor pass. For example, "pv Q16 D4 pass
                                // ownership 0.1" gives "Q16 D4 pass".
                                break;
                            }

                            pv.append(coord).append(" ");
                            i++;
                        }

                        info.pv = pv.toString().trim();
                        // Setting i to the length ends the outer loop, so keys that follow the
                        // variation are never read.
                        i = tokens.length; // pv 之后的内容不再解析
                        break;
                }
            }
        } catch (Exception e) {
            // A bad number stops parsing there. Fields read earlier keep their values, the rest
            // stay at defaults, and a record is still returned.
            System.err.println("parseBlock 出错: " + block);
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 将解析好的 KatagoMoveInfo Map 转换为 JSON 字符串，
     * 每个坐标对应一个包含 winrate、scoreMean、visits、pv、scoreStdev 的对象
     */
    public static String toXAIJsonString(Map<String, KatagoMoveInfo> infoMap) {
        // A null or empty map gives an empty JSON object.
        if (infoMap == null || infoMap.isEmpty()) return "{}";

        try {
            JSONObject rootJson = new JSONObject();

            // 遍历转换
            for (Map.Entry<String, KatagoMoveInfo> entry : infoMap.entrySet()) {
                // The JSON key is the map key, not info.move, so records are written under
                // whatever key the caller used.
                String key = entry.getKey();
                KatagoMoveInfo info = entry.getValue();
                // Null records are left out, not written as JSON null.
                if (info == null) continue;

                JSONObject posData = new JSONObject();

                posData.put("winrate", info.winrate);
                posData.put("scoreMean", info.scoreMean);
                posData.put("visits", info.visits);
                posData.put("pv", info.pv == null ? "" : info.pv);

                // scoreStdev is written but parseXAIJson does not read it back, so a round trip
                // resets it to 0.
                posData.put("scoreStdev", info.scoreStdev);

                rootJson.put(key, posData);
            }

            return rootJson.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // org.json's put rejects NaN and infinite doubles with an exception, which ends up
            // here and returns "{}" for the whole map.
            return "{}";
        }
    }

}
