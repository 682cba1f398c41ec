/*
 * Turns engine analysis stored as JSON in SGF node properties into ProblemView.AIResult markers
 * and hint text. getAnalysisResults reads the AIRATE win rate and score around a move, scores the
 * move actually played, then adds candidate points from the XAI map or, failing that, the bare
 * candidate list of the next node. getHintResults does the same scoring for a map the caller
 * already holds. Every scored marker is built by createBlockResult, whose strings, level and raw
 * numbers buildHintMessage later turns into localized text. Parse failures become sentinel values
 * (-1, -1000) or null instead of exceptions.
 */
package com.galtator.kifu.Util;

import android.content.Context;
import android.graphics.Point;

import com.galtator.kifu.Board.ProblemView;
import com.galtator.kifu.Board.Stone;
import com.galtator.kifu.R;
import com.galtator.kifu.ReaderApplication;
import com.galtator.kifu.SGF.SGFNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 辅助工具类：负责解析 KataGo 的 JSON 数据并转换为 UI 所需的 AIResult 列表。
 */
public class AnalysisHelper {

	/**
	 * Returns an empty list when either node is null or the before node has no readable win rate,
	 * so callers never receive null.
	 */
	public static List<ProblemView.AIResult> getAnalysisResults(
			SGFNode nodeBefore,
			SGFNode nodeAfter,
			int boardSize) {
		List<ProblemView.AIResult> results = new ArrayList<>();

		// 1. 基础检查
		if (nodeBefore == null || nodeAfter == null) return results;

		// 2. 获取基础胜率数据
		float rBefore = getWinRateFromNode(nodeBefore);
		if (rBefore == -1f) return results;

		// When the after node has no rate it is set equal to rBefore; both are then flipped the
		// same way below, so the played move gets a delta of exactly 0.
		float rAfter = getWinRateFromNode(nodeAfter);
		// 容错：如果下一节点没胜率，假设没变，Delta为0
		if (rAfter == -1f) rAfter = rBefore;

		// 3. 统一视角：算出“黑执子”的胜率
		Stone moveStone = getMoveStone(nodeBefore);
		// A node with no B or W move counts as Black, so nothing is flipped and phase one is
		// skipped because moveStone is null.
		boolean isBlackMoved = (moveStone == null) || (moveStone.color == 1);
		if (!isBlackMoved) {
			rAfter = 1f - rAfter;
		}

		// =============================================================
		// 【阶段一：处理实际下的棋 (Actual Move)】
		// =============================================================
		if (rBefore != -1f && moveStone != null && moveStone.point != null) {
			// Both rates are flipped with 1 - x when White moved. Example: rBefore 0.40 and rAfter
			// 0.45 become 0.60 and 0.55, giving delta 0.05, shown as "+5.0" at level 0.
			float rBeforeBlack = isBlackMoved ? rBefore : (1f - rBefore);
			float delta = rBeforeBlack - rAfter;

			float scoreLead = getScoreFromNode(nodeBefore);
			// -1000 is the failure value from getScoreFromNode; Float.MIN_VALUE is the marker
			// createBlockResult checks to leave the score text empty. The score is read from the
			// before node.
			if (scoreLead == -1000.0f) scoreLead = Float.MIN_VALUE; // 处理错误码
			else if (!isBlackMoved) scoreLead = -scoreLead; // 转黑方视角

			results.add(createBlockResult(moveStone.point.x, moveStone.point.y, delta, rBeforeBlack, scoreLead));
		}

		// =============================================================
		// 【阶段二：处理候选点 (XAI/Suggestions)】
		// =============================================================
		ArrayList<String> xaiList = nodeBefore.getPropertyAsList("XAI");
		// Only the first XAI value is parsed. A non-empty map wins; the after node's AIRATE
		// candidates are used only when it is missing or empty.
		Map<String, KatagoMoveInfo> hrMap = (xaiList != null && !xaiList.isEmpty())
				? KatagoMoveInfo.parseXAIJson(xaiList.get(0)) : null;

		if (hrMap != null && !hrMap.isEmpty()) {
			for (KatagoMoveInfo choice : hrMap.values()) {
				// 跳过虚着
				if ("pass".equalsIgnoreCase(choice.move) || "resign".equalsIgnoreCase(choice.move)) continue;
				Point p = Util._str2point(choice.move, boardSize);
				// The point of the played move is skipped so it doesn't get a second marker on top
				// of the one from phase one.
				if (p != null && !(moveStone != null && moveStone.point != null &&
						p.x == moveStone.point.x && p.y == moveStone.point.y)) {
					// Candidate rates are not flipped; each is compared with the already flipped
					// rAfter, e.g. 0.58 - 0.55 gives "+3.0".
					float delta = (float) choice.winrate - rAfter;
					results.add(createBlockResult(p.x, p.y, delta, (float) choice.winrate, (float) choice.scoreLead));
				}
			}
		}
		else {
			// These fallback markers carry only coordinates, with no rate, score or level.
			List<String> aiCandidates = getCandidatesFromNode(nodeAfter);
			if (aiCandidates != null) {
				for (String pos : aiCandidates) {
					Point p = Util._str2point(pos, boardSize);
					if (p != null && !(moveStone != null && moveStone.point != null &&
							p.x == moveStone.point.x && p.y == moveStone.point.y)) {
						results.add(new ProblemView.AIResult(p.x, p.y));
					}
				}
			}
		}
		return results;
	}


	/**
	 * 获取“试下/提示”模式下的候选点分析结果
	 */
	public static List<ProblemView.AIResult> getHintResults(
			Map<String, KatagoMoveInfo> analysisMap,
			KatagoMoveInfo currentTurnInfo,
			boolean isBlackPlayer,
			int boardSize) {

		List<ProblemView.AIResult> results = new ArrayList<>();
		// Deltas here are candidate minus currentTurnInfo.winrate with no color flip; pass, resign
		// and moves that fail to parse are dropped.
		if (analysisMap == null || analysisMap.isEmpty() || currentTurnInfo == null) {
			return results;
		}

		float currentWinrate = (float) currentTurnInfo.winrate;

		// 1. 统计最大探索次数
		int maxVisits = 0;
		for (KatagoMoveInfo info : analysisMap.values()) {
			if (info.visits > maxVisits) maxVisits = info.visits;
		}

		// 2. 遍历所有候选点进行差分计算
		for (KatagoMoveInfo choiceInfo : analysisMap.values()) {
			// 跳过虚着
			if ("pass".equalsIgnoreCase(choiceInfo.move) || "resign".equalsIgnoreCase(choiceInfo.move)) continue;

			Point p = Util._str2point(choiceInfo.move, boardSize);
			if (p == null) continue;

			float candidateWinrate = (float) choiceInfo.winrate;
			// Example: current 0.52 and candidate 0.45 give delta -0.07, shown as "-7.0" at level
			// 2.
			float delta = candidateWinrate - currentWinrate;

			// 调用私有方法生成最终对象
			results.add(createBlockResult(p.x, p.y, delta, candidateWinrate, (float) choiceInfo.scoreLead));
		}

		return results;
	}

	/**
	 * 内部私有辅助方法：构建 AIResult 展示单元
	 */
	private static ProblemView.AIResult createBlockResult(int x, int y, float delta, float raw, float scoreLead) {
		// 1. 胜率差 (Delta)
		String prefix = delta > 0 ? "+" : "";
		// Delta is shown as a percent with one decimal: -0.03 gives "-3.0", 0.012 gives "+1.2",
		// and zero gets no sign. String.format uses the default locale, so the decimal separator
		// follows it.
		String winrateStr = String.format("%s%.1f", prefix, delta * 100);

		// 2. 标准胜率 (Raw)
		String rawStr = String.format("%.1f", raw * 100);

		// 3. 目差 (Score)
		String scoreStr = "";
		// Float.MIN_VALUE means no score and leaves scoreStr empty; zero and positive scores get
		// "+", e.g. 2.5 gives "+2.5".
		if (scoreLead != Float.MIN_VALUE) {
			String sPrefix = scoreLead >= 0 ? "+" : "";
			scoreStr = String.format("%s%.1f", sPrefix, scoreLead);
		}

		// 4. 等级判定 (Level)
		int level;
		// Only drops are graded: -0.01 is level 0, -0.03 is 1, -0.07 is 2, -0.15 is 3, and every
		// gain is level 0. buildHintMessage reuses the -0.02, -0.05 and -0.10 cutoffs.
		if (delta >= -0.02f)      level = 0;
		else if (delta >= -0.05f) level = 1;
		else if (delta >= -0.10f) level = 2;
		else                      level = 3;

		// The unformatted raw, scoreLead and delta travel with the strings so buildHintMessage can
		// classify without reparsing text.
		return new ProblemView.AIResult(x, y, winrateStr, rawStr, scoreStr, level, raw, scoreLead, delta);
	}

	/**
	 * 核心解析：从节点提取胜率
	 */
	public static float getWinRateFromNode(SGFNode node) {
		// Returns -1 when the property is missing, the JSON has no "win" key, or anything throws,
		// a null node included; callers read -1 as no data. The value is returned as stored, with
		// no color flip.
		try {
			List<String> aiRateList = node.getPropertyAsList("AIRATE");

			if (aiRateList != null && !aiRateList.isEmpty()) {
				String jsonStr = aiRateList.get(0);
				JSONObject aiRateJson = new JSONObject(jsonStr);

				return (float) aiRateJson.optDouble("win", -1.0);
			}
		}
		catch (Exception e) {
			// 防止解析单个节点异常导致整个分析流程中断
		}
		return -1f;
	}

	/**
	 * True only when the first XAI value parses to a non-empty map; node must not be null here.
	 */
	public static Boolean hasNormalAnalysis(SGFNode node) {

		// 1. 获取 XAI 数据
		ArrayList<String> xaiList = node.getPropertyAsList("XAI");

		// 2. 解析并判断条件
		Map<String, KatagoMoveInfo> hrMap = (xaiList != null && !xaiList.isEmpty())
				? KatagoMoveInfo.parseXAIJson(xaiList.get(0))
				: null;

		if (hrMap != null && !hrMap.isEmpty()) {
			return true;
		}
		return false;

	}


	/**
	 * 辅助方法：从节点属性中获取目差
	 */
	public static float getScoreFromNode(SGFNode node) {
		// Three outcomes: the stored "score", -1.0 when the node has no AIRATE property, and -1000
		// when the key is missing or anything throws. getAnalysisResults treats only -1000 as no
		// score.
		try {
			List<String> aiRateList = node.getPropertyAsList("AIRATE");
			if (aiRateList != null && !aiRateList.isEmpty()) {
				String jsonStr = aiRateList.get(0);
				JSONObject aiRateJson = new JSONObject(jsonStr);

				// 如果没找到，optDouble 默认返回 -1000.0
				return (float) aiRateJson.optDouble("score", -1000.0);
			}
			return -1.0f;
		}
		catch (Exception e) {
			return -1000.0f; // 错误码
		}
	}

	/**
	 * Any exception while reading the array returns null, so a partially built list is never
	 * handed back.
	 */
	private static List<String> getCandidatesFromNode(SGFNode node) {
		try {
			List<String> aiRateList = node.getPropertyAsList("AIRATE");
			if (aiRateList != null && !aiRateList.isEmpty()) {
				String jsonStr = aiRateList.get(0);
				JSONObject json = new JSONObject(jsonStr);
				JSONArray array = json.optJSONArray("candidates");
				if (array != null) {
					List<String> candidates = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						candidates.add(array.getString(i));
					}
					return candidates;
				}
			}
		}
		catch (Exception ignored) {
		}
		return null;
	}


	/**
	 * B is checked first, so a node holding both uses the black move, and only the first value
	 * counts. The color is set to 1 for B or 2 for W after conversion; an empty move string yields
	 * null.
	 */
	public static Stone getMoveStone(SGFNode node) {
		if (node == null) return null;

		// 1. 通过 node 内部封装的方法获取 List
		String prop = "B";
		String moveStr = null;
		byte color = 1; // 黑

		ArrayList<String> bList = node.getPropertyAsList("B");
		if (bList != null && !bList.isEmpty()) {
			moveStr = bList.get(0);
		}

		if (moveStr == null) {
			ArrayList<String> wList = node.getPropertyAsList("W");
			if (wList != null && !wList.isEmpty()) {
				moveStr = wList.get(0);
				color = 2; // 白
				prop = "W";
			}
		}

		// 2. 转换为棋子
		if (moveStr != null && moveStr.length() > 0) {
			Stone stone = Util.sgfToStone(prop, moveStr);
			if (stone != null) {
				stone.color = color;
				return stone;
			}
		}
		return null;
	}

	/**
	 * 根据 AIResult 对象和执子方生成详尽的提示信息
	 *
	 * @param model   AI 分析块模型
	 * @param isBlack 提示文本中对当前执子方的标识
	 * @return 封装好的多语言提示文本
	 */
	public static String buildHintMessage(ProblemView.AIResult model, boolean isBlack) {
		// Strings come from ReaderApplication's global context; a null or raw-only model gets the
		// no-analysis text.
		Context context = ReaderApplication.getContext();

		// 0. 空数据 / 原始候选点
		if (model == null || model.isRaw) {
			return context.getString(R.string.ai_candidate_no_analysis);
		}

		// 数据提取 (直接使用类成员，无需重新解析)
		float raw = model.rawWinRate;
		float score = model.rawScore;
		float delta = model.rawDelta;

		// 执子方标识
		String colorPlayer = context.getString(isBlack ? R.string.black_stone : R.string.white_stone);

		// 1. 战局判定
		String situation;
		// Example: raw 0.55, score -3.4 and delta -0.03 give slightly ahead, trailing by 3.4 (the
		// sign is removed before formatting) and slightly bad.
		if (raw >= 0.80f) {
			situation = context.getString(R.string.situation_dominant);
		}
		else if (raw >= 0.60f) {
			situation = context.getString(R.string.situation_clearly_ahead);
		}
		else if (raw >= 0.50f) {
			situation = context.getString(R.string.slightly_ahead);
		}
		else if (raw >= 0.40f) {
			situation = context.getString(R.string.situation_even);
		}
		else if (raw >= 0.25f) {
			situation = context.getString(R.string.slightly_behind);
		}
		else {
			situation = context.getString(R.string.situation_critical);
		}

		// 2. 目差表达 (逻辑：1.5 目差为平手线)
		String scoreDesc = "";
		// Scores within 1.5 either way read as nearly tied, e.g. -1.2.
		if (score != Float.MIN_VALUE) {
			float absScore = Math.abs(score);
			if (absScore < 1.5f) {
				scoreDesc = context.getString(R.string.score_nearly_tied);
			}
			else if (score > 0) {
				scoreDesc = String.format(context.getString(R.string.leading_by_score), score);
			}
			else {
				scoreDesc = String.format(context.getString(R.string.trailing_by_score), -score);
			}
		}

		// 3. 手筋评估
		String moveEval;
		// Unlike the marker levels, gains are split here: 0.05 and up is brilliant, 0.02 up to
		// 0.05 is good.
		if (delta >= 0.05f) {
			moveEval = context.getString(R.string.move_brilliant);
		}
		else if (delta >= 0.02f) {
			moveEval = context.getString(R.string.move_good);
		}
		else if (delta >= -0.02f) {
			moveEval = context.getString(R.string.move_normal);
		}
		else if (delta >= -0.05f) {
			moveEval = context.getString(R.string.move_slightly_bad);
		}
		else if (delta >= -0.10f) {
			moveEval = context.getString(R.string.move_mistake);
		}
		else {
			moveEval = context.getString(R.string.move_blunder);
		}

		// 最终拼接
		return String.format(context.getString(R.string.winrate_score_full_summary),
				colorPlayer, raw * 100, situation, scoreDesc, moveEval);
	}
}
