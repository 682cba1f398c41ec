/*
 * Drives a KataGo engine over GTP to review an SGF game: it queues engine commands, parses the
 * text the engine streams back, and stores win rates and candidate moves on the game's nodes.
 * Commands go out through engine.addCommand. Every reply chunk arrives in handleGtpCommand, which
 * picks a parser based on the engine's last command and calls engine.sendNextCommand once a reply
 * is complete, so the queue advances one command at a time. A batch pass walks the main line node
 * by node, reusing stored AIRATE or XAI data and asking for a raw network evaluation only where
 * none exists. Interactive analysis, final scoring and ownership each rebuild the position from an
 * empty board before sending their command, and they report results through EngineProcessAction.
 */
package com.galtator.kifu.Util;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.galtator.kifu.Board.Stone;
import com.galtator.kifu.R;
import com.galtator.kifu.SGF.SGFNode;
import com.calvario.katago.Object.KatagoEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One instance serves one game: the constructor fixes board size and setup commands from
 * gameCenter's current node. The batch pass and interactive analysis both read and write the same
 * analyzingNode, currentAnalysisMap and gtpBuffer.
 */
public class ReviewGame {
    private static final String TAG = "ReviewGame";
    public GameCenter gameCenter;
    KatagoEngine engine;
    /**
     * UI callback for analysis results; it may be null, and every call below checks for that
     * first.
     */
    public EngineProcessAction engineProcessAction;
    Context context;
    /**
     * Commands that put an empty board of the right size, handicap and komi on the engine; they
     * are queued before every replay of the moves.
     */
    ArrayList<String> startCommands = new ArrayList<>();
    /**
     * Engine search parameters and time settings; only toStart queues them.
     */
    ArrayList<String> rootCommands = new ArrayList<>();
    
    // 当前这轮 kata-analyze 的最新分析结果
    private Map<String, KatagoMoveInfo> currentAnalysisMap = null;

    /**
     * Starts at 19 but is replaced in the constructor by the root's SZ value; it is used for
     * coordinate conversion in both directions and for the ownership grid.
     */
    public int boardSize = 19;

    /**
     * onStart fires once with the main-branch move count, onProgress fires for every node the
     * batch loop visits with its zero-based step, and onFinish fires once when the walk reaches
     * the end of the line.
     */
    public interface OnBatchAnalysisListener {
        void onProgress(int current, int total);

        void onStart(int total);

        void onFinish();
    }

    private OnBatchAnalysisListener batchAnalysisListener;

    public void setBatchAnalysisListener(OnBatchAnalysisListener listener) {
        this.batchAnalysisListener = listener;
    }

    /**
     * The node whose position the engine is being brought to or has reached; in batch mode, null
     * means the walk is over.
     */
    public SGFNode analyzingNode = null;
    /**
     * Raw network replies are written to nodes only while this is true, so replies that arrive
     * after finishBatchAnalysis are discarded.
     */
    private boolean isBatchAnalyzing = false;

    // Loading动画相关变量
    private Animation rotateAnimation;
    /**
     * Optional spinner set by the caller; it rotates while kata-analyze is running.
     */
    public ImageView ivAnalyzing;

    public int level = 5;

    /**
     * gameCenter must be assigned before initEngineStartCommands runs, because that method reads
     * the current node's rootInfo, gameInfo and AB list, so the current node must already exist.
     */
    public ReviewGame(Context context, GameCenter gameCenter, KatagoEngine engine) {
        this.context = context;
        this.engine = engine;
        this.gameCenter = gameCenter;
        initEngineStartCommands();
        
        // 初始化旋转动画
        rotateAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(1000); // 1秒转一圈
        rotateAnimation.setRepeatCount(Animation.INFINITE); // 无限重复
        rotateAnimation.setInterpolator(new LinearInterpolator()); // 线性插值，匀速转


    }


    byte playerColor;

    private void calculateNextPlayerColor() {
        this.playerColor = (byte) gameCenter.determineNextColor();
    }

    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds raw engine text across calls, because one reply can arrive split over several chunks;
     * complete replies are cut from the front and any partial tail stays for the next call.
     */
    private StringBuilder gtpBuffer = new StringBuilder();

    private Handler analysisHandler = new Handler(Looper.getMainLooper());

    /**
     * Called with each chunk of engine output. It appends the chunk, then interprets the buffer
     * according to the command the engine last ran. A null or empty message still triggers a check
     * of what is already buffered.
     */
    public void handleGtpCommand(String message) {
        // Serialises chunk handling so that the appends and front deletions on the buffer cannot
        // interleave.
        synchronized (gtpBuffer) {
            if (message != null && !message.isEmpty()) {
                gtpBuffer.append(message);
            }
            String lastCommand = engine.getLastCommand();
            if (lastCommand.contains("kata-raw-nn")) {
                // A GTP reply ends with a blank line, so nothing is parsed until "\n\n" is
                // present.
                int endIndex = gtpBuffer.indexOf("\n\n");
                if (endIndex != -1) {
                    String completeLine = gtpBuffer.substring(0, endIndex).trim();
                    gtpBuffer.delete(0, endIndex + 2);
                    SGFNode nodeToAnalyze = analyzingNode;
                    // The fields are read once so that the check and the save below use the same
                    // node and flag.
                    boolean isBatch = isBatchAnalyzing;
                    // Only a successful reply, which starts with "=", is saved; an error reply is
                    // dropped, but the queue still advances below.
                    if (completeLine.startsWith("=") && nodeToAnalyze != null && isBatch) {
                        String jsonPart = completeLine.substring(1).trim();
                        RawNNData data = new RawNNData(jsonPart, boardSize);
                        // Converts to Black's view: whiteWin 0.3 gives a Black win rate of 0.7,
                        // and whiteLead 2.5 is stored as blackScore -2.5.
                        float blackWinRate = 1 - data.whiteWin;
                        saveAIRateToNode(nodeToAnalyze, blackWinRate, -data.whiteLead, data.topCandidates, data.topProbs);
                        // Resumes the walk before the queue advances, so the play command and any
                        // new kata-raw-nn that the loop queues are already waiting when
                        // sendNextCommand runs.
                        processAnalysisLoop();
                    }
                    engine.sendNextCommand();
                }
                // Returns even when the reply is incomplete, leaving the data buffered until the
                // rest arrives.
                return;
            } else if (lastCommand.contains("kata-analyze")) {
                // 按行解析 KataGo 的 info move 数据
                Map<String, KatagoMoveInfo> analysisMap = null;
                ArrayList<CandidatePoint> points = null;
                int newlineIndex;
                // kata-analyze streams one line per update, so only complete lines are taken; a
                // partial line stays in the buffer.
                while ((newlineIndex = gtpBuffer.indexOf("\n")) != -1) {
                    String line = gtpBuffer.substring(0, newlineIndex).trim();
                    gtpBuffer.delete(0, newlineIndex + 1);
                    if (line.startsWith("info move")) {
                        // Each info line is a full snapshot of the candidates, and a later line
                        // overwrites an earlier one, so only the last line in this chunk is used
                        // below.
                        analysisMap = KatagoMoveInfo.parseKatagoInfo(line);
                        currentAnalysisMap = analysisMap; // 记录当前快照供保存使用
                        points = updateCandidatePoints(currentAnalysisMap);
                    }
                }
                
                // 用本次收到的最后一条 info 数据推算当前节点的胜率并更新顶栏
                if (analyzingNode != null) {
                    Stone stone = getMoveStone(analyzingNode);
                    if (stone != null && analysisMap != null && !analysisMap.isEmpty()) {
                        // The starting values sit below any real win rate, so the first candidate
                        // always replaces them.
                        double bestBlackWinrate = -1.0;
                        double bestBlackScore = -1000.0;
                        for (KatagoMoveInfo info : analysisMap.values()) {
                            if (info.winrate > bestBlackWinrate) {
                                bestBlackWinrate = info.winrate;
                                bestBlackScore = info.scoreLead;
                            }
                        }
                        
                        // The highest candidate win rate is kept as is when the node's move is
                        // Black and is flipped otherwise. For example, a best rate of 0.58 before
                        // a White move is displayed as 0.42, and the score is negated.
                        boolean isBlackMove = (stone.color == 1);
                        float displayWinRateRaw = isBlackMove ? (float) bestBlackWinrate : (float) (1.0 - bestBlackWinrate);
                        float displayScoreDiffRaw = isBlackMove ? (float) bestBlackScore : (float) -bestBlackScore;
                        
                        // A throwaway node carries the display values, so the analysed node's
                        // stored win rate is not overwritten mid-search; its B or W key tells the
                        // top bar which side moved.
                        SGFNode tempNode = new SGFNode();
                        tempNode.properties.put(isBlackMove ? "B" : "W", new ArrayList<>(Collections.singleton("aa")));
                        tempNode.blackWinrate = displayWinRateRaw;
                        tempNode.blackScore = displayScoreDiffRaw;
                        
                        if (engineProcessAction != null) {
                            engineProcessAction.updateTopBar(currentAnalysisMap, points, tempNode, true);
                        }
                    }
                }
                // Advances after every chunk while the analysis stream keeps running.
                engine.sendNextCommand();
                return;
            } else if (lastCommand.contains("kata-search_analyze_cancellable")) {
                // 处理 kata-search_analyze_cancellable 命令
                int endIndex = gtpBuffer.indexOf("\n\n");
                if (endIndex != -1) {
                    String completeLine = gtpBuffer.substring(0, endIndex).trim();
                    gtpBuffer.delete(0, endIndex + 2);

                    float[][] ownership = null;
                    Map<String, KatagoMoveInfo> analysisMap = null;
                    if (completeLine.startsWith("=")) {
                        String jsonPart = completeLine.substring(1).trim();
                        if (jsonPart.contains("info move")) {
                            analysisMap = KatagoMoveInfo.parseKatagoInfo(jsonPart);
                            ownership = KatagoMoveInfo.parseOwnership(jsonPart, boardSize);
                        }
                    }
                    // showTerritory is called even on an error reply, in which case both arguments
                    // are null.
                    if (engineProcessAction != null) {
                        engineProcessAction.showTerritory(analysisMap, ownership);
                    }
                    engine.sendNextCommand();
                }
            }
            // The text after "=" is handed to the UI unparsed.
            if (lastCommand.contains("final_score")) {
                int endIndex = gtpBuffer.indexOf("\n\n");
                if (endIndex != -1) {
                    String completeLine = gtpBuffer.substring(0, endIndex).trim();
                    gtpBuffer.delete(0, endIndex + 2);
                    if (completeLine.startsWith("=")) {
                        completeLine = completeLine.substring(1).trim();
                    }
                    if (engineProcessAction != null) {
                        engineProcessAction.showFinalScore(completeLine);
                    }
                    engine.sendNextCommand();
                }
            }
            // Waits for the reply to the "1001 name" command queued by stopAnalyse. The queue
            // advances only on a block containing "1001 KataGo". Any other block that arrives
            // while waiting, such as leftover analysis output, is consumed without advancing.
            if (lastCommand.equals("name")) {
                int endIndex = gtpBuffer.indexOf("\n\n");
                if (endIndex != -1) {
                    String completeLine = gtpBuffer.substring(0, endIndex).trim();
                    gtpBuffer.delete(0, endIndex + 2);
                    if (completeLine.contains("1001 KataGo")) {
                        engine.sendNextCommand();
                    }
                    return;
                }
            }
            // For any other command, one complete reply is discarded and the next queued command
            // is sent.
            int endIndex = gtpBuffer.indexOf("\n\n");
            if (endIndex != -1) {
                gtpBuffer.delete(0, endIndex + 2);
                engine.sendNextCommand();
            }
        }
    }

    /**
     * The order matters here. The game is moved to its start before startBatchAnalysis reads
     * currentNode. The engine is stopped and its buffer emptied, under the same lock as the output
     * thread, so that leftover text is not parsed as the next reply. Parameters are queued before the board setup.
     */
    public void toStart() {
        gameCenter.toStart();
        engine.stopExecution();
        synchronized (gtpBuffer) {
            gtpBuffer.setLength(0);
        }
        for (String command : rootCommands) {
            engine.addCommand(command);
        }

        for (String command : startCommands) {
            engine.addCommand(command);
        }
        
        startBatchAnalysis();
    }

    /**
     * The UI side of the review. StartThinking and endThinking bracket long one-shot requests, and
     * updateTopBar's last flag tells whether the data comes from a live search.
     */
    public interface EngineProcessAction {
        void updateTopBar(Map<String, KatagoMoveInfo> analysisMap, ArrayList<CandidatePoint> points, SGFNode node, boolean isAnalysis);

        void updateSeekBar();

        void updateGameInfo(int run);

        void showFinalScore(String result);

        void StartThinking(String result);

        void showTerritory(Map<String, KatagoMoveInfo> analysisMap, float[][] ownership);

        void endThinking();
    }

    void updateGameInfo(int run) {
        if (engineProcessAction != null) {
            engineProcessAction.updateGameInfo(run);
        }
    }

    /**
     * Counts how many steps the batch walk has advanced from its starting node; it is reported
     * through onProgress.
     */
    private int currentAnalysisIndex = 0;

    // 从当前节点开始批量分析
    public void startBatchAnalysis() {
        isBatchAnalyzing = true;
        analyzingNode = gameCenter.currentNode;
        analyzingNode.parseNode();
        currentAnalysisIndex = 0; // 重置计数器

        if (batchAnalysisListener != null) {
            batchAnalysisListener.onStart(gameCenter.totalMovesForMainBranch);
        }
        processAnalysisLoop();
    }

    /**
     * Walks the main line synchronously through every node that already has a win rate. At the
     * first node without one, it queues a raw network evaluation and stops; handleGtpCommand calls
     * back in when the reply arrives. For each step, a play command keeps the engine's position
     * equal to analyzingNode.
     */
    private void processAnalysisLoop() {
        while (analyzingNode != null) {
            if (batchAnalysisListener != null) {
                batchAnalysisListener.onProgress(currentAnalysisIndex, gameCenter.totalMovesForMainBranch);
            }

            // -1 表示该节点还没有胜率
            boolean hasRate = analyzingNode.blackWinrate != -1.0f;

            // fallback逻辑：尝试从AIRATE/XAI读入
            if (!hasRate) {
                java.util.ArrayList<String> airate = analyzingNode.getPropertyAsList("AIRATE");
                if (airate != null && !airate.isEmpty()) {
                    try {
                        org.json.JSONObject json = new org.json.JSONObject(airate.get(0));
                        // Reads AIRATE as written by saveAIRateToNode; missing keys default to 0.5
                        // and 0. Malformed JSON is logged, and the next source is tried.
                        analyzingNode.blackWinrate = (float) json.optDouble("win", 0.5);
                        analyzingNode.blackScore = (float) json.optDouble("score", 0.0);
                        hasRate = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!hasRate) {
                // XAI holds candidate moves from an earlier search. The entry for the node's own
                // move gives that move's value from the mover's point of view.
                java.util.ArrayList<String> xai = analyzingNode.getPropertyAsList("XAI");
                if (xai != null && !xai.isEmpty()) {
                    java.util.ArrayList<String> b = analyzingNode.getPropertyAsList("B");
                    java.util.ArrayList<String> w = analyzingNode.getPropertyAsList("W");
                    String coord = null;
                    boolean isBlack = true;
                    if (b != null) {
                        coord = b.get(0);
                        isBlack = true;
                    } else if (w != null) {
                        coord = w.get(0);
                        isBlack = false;
                    }
                    String moveKey = null;
                    if (coord != null) {
                        Point p = SgfCoordToPoint(coord);
                        // Converts the SGF coordinate to the GTP-style string used as the XAI key.
                        moveKey = Util._point2str(p.x, p.y, boardSize);
                    }
                    Map<String, KatagoMoveInfo> infos = KatagoMoveInfo.parseXAIJson(xai.get(0));
                    if (infos != null) {
                        KatagoMoveInfo targetInfo = null;
                        if (moveKey != null && infos.containsKey(moveKey)) {
                            targetInfo = infos.get(moveKey);
                        } else if (moveKey == null && !infos.isEmpty()) {
                            hasRate = true;
                        }
                        if (targetInfo != null) {
                            // Converts to Black's view: a White move with winrate 0.6 and
                            // scoreMean 2.0 is stored as 0.4 and -2.0.
                            float rateBlack = (float) (isBlack ? targetInfo.winrate : 1.0 - targetInfo.winrate);
                            float scoreBlack = (float) (isBlack ? targetInfo.scoreMean : -targetInfo.scoreMean);
                            analyzingNode.blackWinrate = rateBlack;
                            analyzingNode.blackScore = scoreBlack;
                            saveAIRateToNode(analyzingNode, rateBlack, scoreBlack, null, null);
                            hasRate = true;
                        }
                    }
                }
            }

            // 从下一个节点提取 XAI 作为fallback
            if (!hasRate) {
                // The next node's XAI lists candidates for the position after this node. Its best
                // candidate is taken as this node's value, seen by the side that plays next.
                SGFNode nextNodeForXAI = null;
                if (!analyzingNode.isLeaf) {
                    nextNodeForXAI = gameCenter.nodesMap.get("" + analyzingNode.nextStepID);
                }
                if (nextNodeForXAI != null) {
                    if (!nextNodeForXAI.parsedNode) {
                        nextNodeForXAI.parseNode();
                    }
                    java.util.ArrayList<String> xaiList = nextNodeForXAI.getPropertyAsList("XAI");
                    if (xaiList != null && !xaiList.isEmpty()) {
                        Map<String, KatagoMoveInfo> infos = KatagoMoveInfo.parseXAIJson(xaiList.get(0));
                        if (infos != null && !infos.isEmpty()) {
                            float bestRate = -1.0f;
                            float bestScore = -1000.0f;
                            boolean found = false;
                            for (KatagoMoveInfo info : infos.values()) {
                                if (info.winrate > bestRate) {
                                    bestRate = (float) info.winrate;
                                    bestScore = (float) info.scoreMean;
                                    found = true;
                                }
                            }
                            if (found) {
                                // The next mover is White unless the next node has a B property.
                                // In that case, a best rate of 0.7 with score 1.5 becomes 0.3 and
                                // -1.5 for Black.
                                boolean isBlackNext = nextNodeForXAI.getPropertyAsList("B") != null;
                                if (!isBlackNext) {
                                    bestRate = 1.0f - bestRate;
                                    bestScore = -bestScore;
                                }
                                analyzingNode.blackWinrate = bestRate;
                                analyzingNode.blackScore = bestScore;
                                saveAIRateToNode(analyzingNode, bestRate, bestScore, null, null);
                                hasRate = true;
                            }
                        }
                    }
                }
            }

            if (!hasRate) {
                // The engine already stands at this node's position, so the evaluation applies to
                // it. The break hands control to handleGtpCommand, which saves the result and
                // restarts the loop.
                engine.addCommand("kata-raw-nn " + 0);
                break;
            }

            // A leaf is the last move of the line, so the walk ends here after that node has been
            // rated.
            if (analyzingNode.isLeaf) {
                finishBatchAnalysis();
                break;
            }

            SGFNode nextNode = gameCenter.nodesMap.get("" + analyzingNode.nextStepID);
            if (nextNode == null) {
                finishBatchAnalysis();
                break;
            }

            if (!nextNode.parsedNode) {
                nextNode.parseNode();
            }

            // B is checked before W. A node with neither queues no play command, but the walk
            // still advances past it.
            java.util.ArrayList<String> b = nextNode.getPropertyAsList("B");
            java.util.ArrayList<String> w = nextNode.getPropertyAsList("W");
            String color = null;
            String coord = null;
            if (b != null && !b.isEmpty()) {
                color = "black";
                coord = b.get(0);
            } else if (w != null && !w.isEmpty()) {
                color = "white";
                coord = w.get(0);
            }

            if (color != null && coord != null) {
                Point p = SgfCoordToPoint(coord);
                String gtpCoord = Util._point2str(p.x, p.y, this.boardSize);
                // Queuing the move here keeps the engine one step ahead in step with
                // analyzingNode, which becomes nextNode below.
                String command = "play " + color + " " + gtpCoord;
                engine.addCommand(command);
            }

            currentAnalysisIndex++;
            analyzingNode = nextNode;

        }
    }

    /**
     * Clears both fields, so later raw network replies are ignored and processAnalysisLoop's while
     * condition is false.
     */
    private void finishBatchAnalysis() {
        isBatchAnalyzing = false;
        analyzingNode = null;
        Log.d(TAG, "批量分析完成");
        if (batchAnalysisListener != null) {
            batchAnalysisListener.onFinish();
        }
    }

    /**
     * Sets the node's in-memory rates and writes the same values as an AIRATE JSON property, so
     * they survive when the game is saved.
     */
    private void saveAIRateToNode(SGFNode node, float blackWinRate, float blackScore, String[] topCandidates, float[] topProbs) {
        node.blackWinrate = blackWinRate;
        node.blackScore = blackScore;
        StringBuilder sb = new StringBuilder();
        // Locale.US forces a dot as the decimal mark so that JSONObject can read the value back.
        // For example, 0.52341 and -1.5 become {"win":0.5234,"score":-1.50}.
        sb.append(String.format(Locale.US, "{\"win\":%.4f,\"score\":%.2f", blackWinRate, blackScore));
        // Candidates and probabilities are written only when both arrays are non-null, non-empty
        // and of equal length; otherwise only win and score appear.
        if (topCandidates != null && topProbs != null && topCandidates.length > 0 && (topCandidates.length == topProbs.length)) {
            sb.append(",\"candidates\":[");
            for (int i = 0; i < topCandidates.length; i++) {
                sb.append("\"").append(topCandidates[i]).append("\"");
                if (i < topCandidates.length - 1) sb.append(",");
            }
            sb.append("],\"probs\":[");
            for (int i = 0; i < topProbs.length; i++) {
                sb.append(String.format(Locale.US, "%.4f", topProbs[i]));
                if (i < topProbs.length - 1) sb.append(",");
            }
            sb.append("]");
        }
        sb.append("}");
        String jsonStr = sb.toString();
        ArrayList<String> propValues = new ArrayList<>();
        propValues.add(jsonStr);
        // Replaces any AIRATE value that was already on the node.
        node.properties.put("AIRATE", propValues);
    }

    /**
     * Returns Black's stored win rate, or -1 when AIRATE is missing, unparsable or has no "win"
     * key; parsing errors are swallowed.
     */
    public static float getWinRateFromNode(SGFNode node) {
        float winRate = -1.0f;
        try {
            List<String> ai = node.getPropertyAsList("AIRATE");
            if (ai != null && !ai.isEmpty()) {
                String jsonStr = ai.get(0);
                JSONObject json = new JSONObject(jsonStr);
                winRate = (float) json.optDouble("win", -1.0f);

            }
        } catch (Exception e) {
            // ignore
        }
        return winRate;

    }

    /**
     * Returns the node's move as a Stone with color 1 for Black or 2 for White, checking B before
     * W. It returns null for a null node, a node without a move, an empty coordinate, or a
     * coordinate that Util.sgfToStone rejects.
     */
    public static Stone getMoveStone(SGFNode node) {
        if (node == null) return null;
        String coord = null;
        int color = 1;
        List<String> bList = node.getPropertyAsList("B");
        if (bList != null && !bList.isEmpty()) {
            coord = bList.get(0);
            color = 1;
        } else {
            List<String> wList = node.getPropertyAsList("W");
            if (wList != null && !wList.isEmpty()) {
                coord = wList.get(0);
                color = 2;
            }
        }
        if (coord != null && coord.length() > 0) {
            Stone s = Util.sgfToStone(color == 1 ? "B" : "W", coord);
            if (s != null) {
                s.color = color;
                return s;
            }
        }
        return null;
    }

    private int getOppositeColor(int color) {
        return (color == 2) ? 1 : 2;
    }

    private Point SgfCoordToPoint(String sgf) {
        return Util.sgfToStone(sgf);
    }

    /**
     * Runs a live search only when targetNode is still the node right after the current one, so a
     * request that no longer matches the board is ignored. It rebuilds the position from an empty
     * board by replaying every node in gameCenter.sgfNodes, then starts kata-analyze.
     */
    public void triggerAutoAnalysis(SGFNode targetNode) {
        SGFNode nextNode = gameCenter.getNextNode(gameCenter.currentNode);
        if (nextNode != null && nextNode.nodeID == targetNode.nodeID) {


            analyzingNode = targetNode;
            for (String command : startCommands) {
                engine.addCommand(command);
            }


            Stone lastStone = null;
            for (SGFNode node : gameCenter.sgfNodes) {
                for (Map.Entry<String, Object> prop : node.properties.entrySet()) {
                    if (prop.getKey().equals("B") || prop.getKey().equals("W")) {
                        String coord = ((ArrayList) prop.getValue()).get(0).toString();
                        // An empty coordinate or "tt" is a pass, so it becomes point (-1,-1) with
                        // the mover's color.
                        if (coord.isEmpty() || coord.equalsIgnoreCase("tt")) {
                            lastStone = new Stone(new Point(-1, -1), prop.getKey().equals("B") ? 1 : 2);
                        } else if (coord.length() == 2) {
                            lastStone = Util.sgfToStone(prop.getKey(), coord);
                        }
                        // Only the first B or W property of a node is used.
                        break;
                    }
                }

                if (lastStone != null) {
                    String command = String.format("play %1$s %2$s", Util.getColorString(lastStone.color), Util._point2str(lastStone.point.x, lastStone.point.y, boardSize));
                    engine.addCommand(command);
                }
            }
            startAnalyse();
        } else {
            Log.d(TAG, "triggerAutoAnalysis 放弃：目标节点已过期");
        }
    }


    /**
     * Replays the same move list as triggerAutoAnalysis, but it leaves analyzingNode unchanged, so
     * top-bar updates from this search refer to whichever node was set before.
     */
    public void triggerRealtimeAnalysis() {
        for (String command : startCommands) {
            engine.addCommand(command);
        }
        ArrayList<Stone> stoneList = new ArrayList<>();
        Stone lastStone = null;
        for (SGFNode node : gameCenter.sgfNodes) {
            for (Map.Entry<String, Object> prop : node.properties.entrySet()) {
                if (prop.getKey().equals("B") || prop.getKey().equals("W")) {
                    String coord = ((ArrayList) prop.getValue()).get(0).toString();
                    if (coord.isEmpty() || coord.equalsIgnoreCase("tt")) {
                        lastStone = new Stone(new Point(-1, -1), prop.getKey().equals("B") ? 1 : 2);
                    } else if (coord.length() == 2) {
                        lastStone = Util.sgfToStone(prop.getKey(), coord);
                    }
                    break;
                }
            }

            if (lastStone != null) {
                stoneList.add(lastStone);
            }
        }
        for (int i = 0; i < stoneList.size(); i++) {
            Stone tempStone = stoneList.get(i);
            String command = String.format("play %1$s %2$s", Util.getColorString(tempStone.color), Util._point2str(tempStone.point.x, tempStone.point.y, boardSize));
            engine.addCommand(command);
        }
        startAnalyse();
    }

    // 合并节点已有的 XAI 与本次分析结果，转换成候选点列表
    private ArrayList<CandidatePoint> updateCandidatePoints(Map<String, KatagoMoveInfo> analysisMap) {
        ArrayList<CandidatePoint> candidatePoints = new ArrayList<>();
        
        Map<String, KatagoMoveInfo> globalMap = new HashMap<>();
        
        // 预加载节点自带的 XAI
        if (analyzingNode != null) {
            List<String> xaiList = analyzingNode.getPropertyAsList("XAI");
            if (xaiList != null && !xaiList.isEmpty()) {
                Map<String, KatagoMoveInfo> infos = KatagoMoveInfo.parseXAIJson(xaiList.get(0));
                if (infos != null) {
                    globalMap.putAll(infos);
                }
            }
        }
        
        // 用本次结果覆盖 visits 更少的旧数据
        if (analysisMap != null) {
            for (Map.Entry<String, KatagoMoveInfo> entry : analysisMap.entrySet()) {
                String moveName = entry.getKey();
                KatagoMoveInfo newInfo = entry.getValue();
                if (globalMap.containsKey(moveName)) {
                    KatagoMoveInfo oldInfo = globalMap.get(moveName);
                    // On equal visits, the stored entry is kept.
                    if (newInfo.visits > oldInfo.visits) {
                        globalMap.put(moveName, newInfo);
                    }
                } else {
                    globalMap.put(moveName, newInfo);
                }
            }
        }

        for (KatagoMoveInfo info : globalMap.values()) {
            Point p = Util._str2point(info.move, boardSize);
            if(p != null){
                candidatePoints.add(new CandidatePoint(p, info.winrate));
            }
        }

        // 当前节点的实际落子也要出现在候选点中
        if (analyzingNode != null) {
            Stone analyzingStone = getMoveStone(analyzingNode);
            if (analyzingStone != null && analyzingStone.point != null) {
                boolean alreadyInList = false;
                for (CandidatePoint cp : candidatePoints) {
                    if (cp.point.x == analyzingStone.point.x && cp.point.y == analyzingStone.point.y) {
                        alreadyInList = true;
                        break;
                    }
                }
                // The move actually played is marked even when the engine did not list it, if AIRATE
                // holds its value, seen from the mover's side: a stored Black rate of 0.45 shows as
                // 0.45 for a Black move and 0.55 for a White move.
                float targetBlackRate = getWinRateFromNode(analyzingNode);
                if (!alreadyInList && targetBlackRate != -1) {
                    // 此手棋不在引擎算出来的候选点列表中，强行添进去
                    float stoneRate = (analyzingStone.color == 1) ? targetBlackRate : (1.0f - targetBlackRate);
                    candidatePoints.add(new CandidatePoint(analyzingStone.point, stoneRate));
                }
            }
        }

        return candidatePoints;
    }

    /**
     * Runs when a live search stops. It merges the last snapshot into the node's XAI, keeps the
     * five most-visited moves, and refreshes the node's AIRATE from its actual move. It also fills
     * in the parent's AIRATE when the parent lacks usable XAI.
     */
    public void updateXAI() {
        if (currentAnalysisMap != null && analyzingNode != null) {
            Map<String, KatagoMoveInfo> finalMap = new HashMap<>();
            
            // 把节点已有的 XAI 提取出来，与本次分析结果合并
            List<String> existingXai = analyzingNode.getPropertyAsList("XAI");
            if (existingXai != null && !existingXai.isEmpty()) {
                Map<String, KatagoMoveInfo> existingMap = KatagoMoveInfo.parseXAIJson(existingXai.get(0));
                if (existingMap != null) {
                    finalMap.putAll(existingMap);
                }
            }

            boolean hasNewData = false;
            for (Map.Entry<String, KatagoMoveInfo> entry : currentAnalysisMap.entrySet()) {
                String move = entry.getKey();
                KatagoMoveInfo newInfo = entry.getValue();
                KatagoMoveInfo oldInfo = finalMap.get(move);

                // 原有数据中没有此手，或新数据的 visits 更高时才覆写
                if (oldInfo == null || newInfo.visits > oldInfo.visits) {
                    // An entry is replaced only by one with strictly more visits, so re-running a
                    // shorter search cannot overwrite deeper data.
                    finalMap.put(move, newInfo);
                    hasNewData = true;
                }
            }

            // 没有新数据则直接丢弃
            if (!hasNewData) {
                currentAnalysisMap = null;
                return;
            }

            // 对 FinalMap 依据访问量 Visits 进行降序排列
            List<KatagoMoveInfo> sortedInfos = new ArrayList<>(finalMap.values());
            Collections.sort(sortedInfos, new Comparator<KatagoMoveInfo>() {
                @Override
                public int compare(KatagoMoveInfo o1, KatagoMoveInfo o2) {
                    return Integer.compare(o2.visits, o1.visits); // 降序 Visits
                }
            });

            Map<String, KatagoMoveInfo> topN_Map = new HashMap<>();
            // 取 Visits 最高的前 5 个
            int topN = Math.min(5, sortedInfos.size());
                for (int i = 0; i < topN; i++) {
                KatagoMoveInfo info = sortedInfos.get(i);
                topN_Map.put(info.move, info);
            }

            // 写回节点的 XAI 属性
            String jsonString = KatagoMoveInfo.toXAIJsonString(topN_Map);
            ArrayList<String> propValues = new ArrayList<>();
            propValues.add(jsonString);
            analyzingNode.properties.put("XAI", propValues);
            

            // 用实际落子的分析数据更新本节点胜率
            Stone actualStone = getMoveStone(analyzingNode);
            if (actualStone != null) {
                KatagoMoveInfo actualInfo = null;
                // The actual move is searched for in the full merged map, not only in the top
                // five, so its value is found even when it ranks lower by visits.
                for(KatagoMoveInfo info : finalMap.values()){
                    Point p = Util._str2point(info.move, boardSize);
                    if(p != null && p.x == actualStone.point.x && p.y == actualStone.point.y) {
                        actualInfo = info;
                        break;
                    }
                }
                if (actualInfo != null) {
                    float winRateBlack;
                    float scoreMeanBlack;
                    // Converts from the mover's view to Black's: a White move at 0.35 with
                    // scoreMean 4.0 is saved as 0.65 and -4.0.
                    if (actualStone.color == 1) {
                        winRateBlack = (float) actualInfo.winrate;
                        scoreMeanBlack = (float) actualInfo.scoreMean;
                    } else {
                        winRateBlack = 1.0f - (float) actualInfo.winrate;
                        scoreMeanBlack = -(float) actualInfo.scoreMean;
                    }
                    saveAIRateToNode(analyzingNode, winRateBlack, scoreMeanBlack, null, null);
                }
            }

            // 用本节点的最佳候选手补全父节点的胜率
            SGFNode parentNode = gameCenter != null ? gameCenter.getNodeForId("" + analyzingNode.parentID) : null;
            if (parentNode != null) {
                // -1 表示没有可用的胜率
                float pBlackRate = -1.0f;
                float pBlackScore = -1000.0f;
                for (KatagoMoveInfo info : topN_Map.values()) {
                    if (info.winrate > pBlackRate) {
                        pBlackRate = (float) info.winrate;
                        pBlackScore = (float) info.scoreMean;
                    }
                }

                if (pBlackRate != -1.0f) {
                    Stone parentStone = getMoveStone(parentNode);
                    // 读取父节点已有的 XAI
                    List<String> pExistingXai = parentNode.getPropertyAsList("XAI");
                    Map<String, KatagoMoveInfo> parentFinalMap = null;
                    if (pExistingXai != null && !pExistingXai.isEmpty()) {
                        parentFinalMap = KatagoMoveInfo.parseXAIJson(pExistingXai.get(0));
                    }
                    
                    boolean needParentXaiUpdate = false;
                    // The parent gets an AIRATE only if it has no XAI of its own, or if its own
                    // move is absent from its XAI, so that a parent with a direct evaluation of
                    // its move keeps that value.
                    if (parentFinalMap == null || parentFinalMap.isEmpty()) {
                        needParentXaiUpdate = true; // 父节点没有 XAI 时需要补写
                    } else if (parentStone != null) {
                        // 父节点的落子不在其候选列表中时也需要补写
                        boolean found = false;
                        for (KatagoMoveInfo pInfo : parentFinalMap.values()) {
                            Point p = Util._str2point(pInfo.move, boardSize);
                            if (p != null && p.x == parentStone.point.x && p.y == parentStone.point.y) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            needParentXaiUpdate = true;
                        }
                    }

                    if (needParentXaiUpdate && parentStone != null) {
                        // 候选手胜率是本节点落子方的视角，转换为黑方视角
                        float pWinRateBlack;
                        float pScoreMeanBlack;
                        // The best candidate is seen by this node's mover. For example, when this
                        // node's move is White, a best of 0.62 with score 3.1 gives the parent
                        // 0.38 and -3.1. A missing actual stone is treated like White.
                        if (actualStone != null && actualStone.color == 1) {
                            pWinRateBlack = pBlackRate;
                            pScoreMeanBlack = pBlackScore;
                        } else {
                            pWinRateBlack = 1.0f - pBlackRate;
                            pScoreMeanBlack = -pBlackScore;
                        }
                        saveAIRateToNode(parentNode, pWinRateBlack, pScoreMeanBlack, null, null);
                    }
                }
            }

            // 刷新顶栏
            if (engineProcessAction != null) {
                engineProcessAction.updateTopBar(null, null, analyzingNode, false);
            }

            // 用完清空
            currentAnalysisMap = null;
        }
        // The snapshot is cleared on every path, so a later call never reuses stale data.
        currentAnalysisMap = null;
    }

    /**
     * Acts as a toggle: it stops a running kata-analyze, otherwise it starts one for the next
     * node. On the last move, there is no next node, and nothing is queued.
     */
    public void deepAnalyse() {
        if (engine.getLastCommand().contains("kata-analyze")) {
            stopAnalyse();
        } else {
            SGFNode targetNode = gameCenter.getNextNode(gameCenter.currentNode);
            if (targetNode == null) {
                Log.d(TAG, "deepAnalyse: 已是最后一手，无需分析");
                return;
            }
            triggerAutoAnalysis(targetNode);
        }
    }

    // 开始深度分析
    public void startAnalyse() {
        // The search reports at most five candidates per update, and the spinner runs until
        // stopAnalyse.
        engine.addCommand("kata-analyze interval 100 maxmoves 5");
        startLoadingAnimation();
    }

    /**
     * updateXAI runs first, while currentAnalysisMap still holds the last snapshot. The numbered
     * name command is sent only when kata-analyze was running, and its reply is the block that
     * handleGtpCommand waits for before advancing.
     */
    public void stopAnalyse() {
        updateXAI();
        if (engine.getLastCommand().contains("kata-analyze")) {
            engine.addCommand("1001 name");
        }
        stopLoadingAnimation();
    }

    private void startLoadingAnimation() {
        if (ivAnalyzing != null) {
            ivAnalyzing.startAnimation(rotateAnimation);
        }
    }

    private void stopLoadingAnimation() {
        if (ivAnalyzing != null) {
            ivAnalyzing.clearAnimation();
        }
    }

    // 计算终局结果
    public void final_score() {
        stopAnalyse();
        for (String command : startCommands) {
            engine.addCommand(command);
        }
        SGFNode tempSGFNode = gameCenter.rootNode;
        ArrayList<Stone> stoneList = new ArrayList<>();
        Stone lastStone = null;
        while (tempSGFNode != null) {
            if (!tempSGFNode.parsedNode) tempSGFNode.parseNode();
            for (Map.Entry<String, Object> prop : tempSGFNode.properties.entrySet()) {
                if (prop.getKey().equals("B") || prop.getKey().equals("W")) {
                    String coord = ((ArrayList) prop.getValue()).get(0).toString();
                    if (coord.isEmpty() || coord.equalsIgnoreCase("tt")) {
                        lastStone = new Stone(new Point(-1, -1), prop.getKey().equals("B") ? 1 : 2);
                    } else if (coord.length() == 2) {
                        lastStone = Util.sgfToStone(prop.getKey(), coord);

                    }

                    break;
                }
            }

            if (lastStone != null) {
                stoneList.add(lastStone);
            }
            // The leaf's move is played too; the walk ends after it.
            if (tempSGFNode.isLeaf) break;
            tempSGFNode = gameCenter.getNextNode(tempSGFNode);
        }
        for (int i = 0; i < stoneList.size(); i++) {
            Stone tempStone = stoneList.get(i);
            String command = String.format("play %1$s %2$s", Util.getColorString(tempStone.color), Util._point2str(tempStone.point.x, tempStone.point.y, boardSize));
            engine.addCommand(command);
        }
        engine.addCommand("final_score");
        if (engineProcessAction != null) {
            engineProcessAction.StartThinking(context.getString(R.string.calculating_result));
        }


    }

    // 一键获取占目和形势
    public void getOwnership() {
        stopAnalyse();
        ArrayList<Stone> stones = new ArrayList<>();
        for (SGFNode node : gameCenter.sgfNodes) {
            // Every node is parsed here so that its properties are populated before the replay
            // loop below reads them.
            node.parseNode();
            for (Map.Entry<String, Object> entry : node.properties.entrySet()) {
                if (entry.getKey().equals("B") || entry.getKey().equals("W")) {
                    stones.add(Util.sgfToStone(entry.getKey(), ((ArrayList<String>) entry.getValue()).get(0)));
                }
                if (entry.getKey().equals("AB") || entry.getKey().equals("AW")) {
                    for (String value : (ArrayList<String>) entry.getValue()) {
                        Util.sgfToStone(entry.getKey().substring(1), value);
                    }
                }
                if (entry.getKey().equals("AE")) {
                    for (String value : (ArrayList<String>) entry.getValue()) {
                        Util.sgfToStone("B", value);

                    }

                }

            }
        }

        for (String command : startCommands) {
            engine.addCommand(command);
        }
        ArrayList<Stone> stoneList = new ArrayList<>();
        Stone lastStone = null;
        for (SGFNode node : gameCenter.sgfNodes) {
            for (Map.Entry<String, Object> prop : node.properties.entrySet()) {
                if (prop.getKey().equals("B") || prop.getKey().equals("W")) {
                    String coord = ((ArrayList) prop.getValue()).get(0).toString();
                    if (coord.isEmpty() || coord.equalsIgnoreCase("tt")) {
                        lastStone = new Stone(new Point(-1, -1), prop.getKey().equals("B") ? 1 : 2);
                    } else if (coord.length() == 2) {
                        lastStone = Util.sgfToStone(prop.getKey(), coord);
                    }
                    break;
                }
            }

            if (lastStone != null) {
                stoneList.add(lastStone);
            }
        }
        for (int i = 0; i < stoneList.size(); i++) {
            Stone tempStone = stoneList.get(i);
            String command = String.format("play %1$s %2$s", Util.getColorString(tempStone.color), Util._point2str(tempStone.point.x, tempStone.point.y, boardSize));
            engine.addCommand(command);
        }

        // The reply carries candidates plus an ownership grid, which handleGtpCommand parses at
        // boardSize and passes to showTerritory.
        engine.addCommand("kata-search_analyze_cancellable maxmoves 5 ownership true");
        if (engineProcessAction != null) {
            engineProcessAction.StartThinking(context.getString(R.string.generating_board_analysis));
        }

    }

    /**
     * Derives board size, komi and handicap from the current node's root data and builds both
     * command lists. It runs from the constructor, so it also sets this.boardSize.
     */
    private void initEngineStartCommands() {
        ArrayList<String> startCommands = new ArrayList<>();
        int boardSize = 19;
        // SZ defaults to 19 when absent; a non-numeric SZ makes parseInt throw, which aborts
        // construction.
        if (gameCenter.currentNode.rootInfo.sgfSize != null) {
            boardSize = Integer.parseInt(gameCenter.currentNode.rootInfo.sgfSize);
        }
        this.boardSize = boardSize;
        String komi = "7.5";
        if (gameCenter.currentNode.gameInfo.komi != null) {
            komi = gameCenter.currentNode.gameInfo.komi;
        }
        // boardsize is queued before the handicap stones, and those are converted with the new
        // size.
        startCommands.add("clear_board");
        startCommands.add("boardsize " + boardSize);

        ArrayList<String> ABList = gameCenter.currentNode.getPropertyAsList("AB");
        if (ABList != null && !ABList.isEmpty()) {
            StringBuilder initSBuilder = new StringBuilder();
            for (int i = 0; i < ABList.size(); i++) {
                // SGF letters count from 'a' as 0, so "dd" becomes point (3,3) before conversion
                // to a GTP coordinate.
                Point point = new Point(ABList.get(i).charAt(0) - 'a', ABList.get(i).charAt(1) - 'a');
                if (i != 0) {
                    initSBuilder.append(" ");
                }
                initSBuilder.append(Util._point2str(point.x, point.y, boardSize));
            }
            startCommands.add("set_free_handicap " + initSBuilder);

        }

        startCommands.add("komi " + komi);
        this.startCommands = startCommands;
        ArrayList<String> rootCommands = new ArrayList<>();
        rootCommands.add("kata-set-param staticScoreUtilityFactor 0.1");
        rootCommands.add("kata-set-param dynamicScoreUtilityFactor 0.5");
        rootCommands.add("kata-set-param chosenMoveTemperatureEarly 0.01");
        rootCommands.add("kata-set-param chosenMoveTemperature 0.01");
        rootCommands.add("time_settings 0 5 1");
        rootCommands.add("kata-set-param numSearchThreads " + 4);
        rootCommands.add("kata-set-param maxVisits " + 2000);
        rootCommands.add("kata-set-param maxTime " + 5);
        rootCommands.add("kata-set-param allowResignation " + false);
        // time_settings is queued twice; under GTP, each call replaces the previous one, so this
        // later setting (600 seconds main time, 5 seconds byo-yomi per stone) is the one left in
        // effect.
        rootCommands.add("time_settings 600 5 1");

        this.rootCommands = rootCommands;

    }
}
