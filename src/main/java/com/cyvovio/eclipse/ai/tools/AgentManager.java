/*
 * Keeps one process-wide registry of background tasks. Each task sends a single prompt through its
 * own AnthropicClient on a daemon thread and records either the response or the exception message
 * on a shared AgentTask. spawnAgent registers the task before its thread starts, so the returned
 * id can be queried at once through getAgentResult, listAgents or the polling waits. The worker
 * thread writes task fields while callers read them, which is why those fields are volatile. In
 * this class a task leaves the running state only once, and cleanup drops only tasks that have
 * finished.
 */
package com.cyvovio.eclipse.ai.tools;

import com.cyvovio.eclipse.ai.api.AnthropicClient;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Agent Manager for Cyvovio Sub-Agent System.
 * Manages async sub-agent execution; each agent receives its context via the prompt.
 * 
 * Key Features:
 * - Spawn sub-agents that execute asynchronously
 * - Pass parameters as prompt context
 * - Track agent state (running, completed, failed)
 * - Retrieve results when complete
 */
public class AgentManager {

    /**
     * Created lazily inside the synchronized getInstance, so every read and write of this field
     * happens under the class lock.
     */
    private static AgentManager instance;
    /**
     * Keyed by agent id; a concurrent map lets listAgents, waitForAll and cleanup iterate while
     * other threads call spawnAgent.
     */
    private final Map<String, AgentTask> agents = new ConcurrentHashMap<>();
    /**
     * Combined with the timestamp in each id, this keeps ids distinct even when two agents are
     * spawned in the same millisecond.
     */
    private final AtomicInteger agentCounter = new AtomicInteger(0);
    private final CyvovioLogger logger;

    /**
     * Shared between the spawning caller and the worker thread; only state, result, error and
     * endTime change after construction.
     */
    public static class AgentTask {
        public final String id;
        public final String description;
        public final String prompt;
        public final long startTime;
        public volatile String state;
        public volatile String result;
        public volatile String error;
        /**
         * Zero means the task has not ended yet, and getDurationMs relies on that to measure
         * against the current clock instead.
         */
        public volatile long endTime;

        AgentTask(String id, String description, String prompt) {
            this.id = id;
            this.description = description;
            this.prompt = prompt;
            this.startTime = System.currentTimeMillis();
            this.state = STATE_RUNNING;
            this.result = null;
            this.error = null;
            this.endTime = 0;
        }

        /**
         * For example, with startTime 10000 and no end yet, a call at 12500 returns 2500; once
         * endTime is set, the value stops growing.
         */
        public long getDurationMs() {
            long end = endTime > 0 ? endTime : System.currentTimeMillis();
            return end - startTime;
        }

        /**
         * Durations are shown in whole seconds by integer division, so 1999 ms prints as "0s". The
         * result or error line appears only when it is non-null and matches the state.
         */
        public String getSummary() {
            StringBuilder sb = new StringBuilder();
            sb.append("Agent: ").append(id).append(" (").append(description).append(")\n");
            sb.append("State: ").append(state).append("\n");
            sb.append("Duration: ").append(getDurationMs() / 1000).append("s\n");
            if (STATE_COMPLETED.equals(state) && result != null) {
                sb.append("Result:\n").append(result);
            } else if (STATE_FAILED.equals(state) && error != null) {
                sb.append("Error: ").append(error);
            }
            return sb.toString();
        }
    }

    public static final String STATE_RUNNING = "running";
    public static final String STATE_COMPLETED = "completed";
    public static final String STATE_FAILED = "failed";

    private AgentManager() {
        this.logger = CyvovioLogger.getInstance();
    }

    public static synchronized AgentManager getInstance() {
        if (instance == null) {
            instance = new AgentManager();
        }
        return instance;
    }

    /**
     * Spawn a sub-agent to execute a task asynchronously.
     * 
     * @param description Short description of the task
     * @param prompt      The task to delegate - include all context needed
     * @return The agent ID for tracking
     */
    public String spawnAgent(String description, String prompt) {
        // For example, the third spawn gives "agent_3_" followed by the current epoch
        // milliseconds.
        String agentId = "agent_" + agentCounter.incrementAndGet() + "_" + System.currentTimeMillis();
        AgentTask task = new AgentTask(agentId, description, prompt);

        // The task is stored before its thread starts, so a lookup by the returned id can never
        // miss a freshly spawned agent.
        agents.put(agentId, task);
        logger.info("AGENT", "[CYVOVIO-AGENT] Spawning agent: " + agentId + " - " + description);

        Thread agentThread = new Thread(() -> {
            try {
                // A separate client instance is created on the worker thread for each agent; the
                // prompt is the only input sent.
                AnthropicClient agentClient = AnthropicClient.createNewInstance();
                String response = agentClient.sendMessage(prompt, null, null);

                // The result is written before the volatile state, so a reader that sees
                // "completed" also sees the response.
                task.result = response;
                task.state = STATE_COMPLETED;
                task.endTime = System.currentTimeMillis();

                logger.info("AGENT", "[CYVOVIO-AGENT] Agent completed: " + agentId +
                        " (" + (task.getDurationMs() / 1000) + "s, " +
                        (response != null ? response.length() : 0) + " chars)");

                // Only the success path reaches this notification; failures are logged in the
                // catch block instead.
                notifyAgentComplete(task);
            } catch (Exception e) {
                // getMessage can be null, in which case the summary prints no Error line even
                // though the state is failed.
                task.error = e.getMessage();
                task.state = STATE_FAILED;
                task.endTime = System.currentTimeMillis();
                logger.error("AGENT", "[CYVOVIO-AGENT] Agent failed: " + agentId + " - " + e.getMessage());
            }
        }, "Cyvovio-Agent-" + agentId);

        // As a daemon, an unfinished agent does not keep the JVM alive.
        agentThread.setDaemon(true);
        agentThread.start();

        return agentId;
    }

    /**
     * Returns the live task object, which keeps changing while the agent runs, or null for an
     * unknown id.
     */
    public AgentTask getAgent(String agentId) {
        return agents.get(agentId);
    }

    /**
     * Get the summary/result of an agent.
     * 
     * @param agentId The agent ID to query
     * @return Agent summary including state, duration, and result
     */
    public String getAgentResult(String agentId) {
        AgentTask task = agents.get(agentId);
        if (task == null) {
            return "Error: No agent found with ID: " + agentId;
        }
        return task.getSummary();
    }

    /**
     * List all active agents with their states.
     * 
     * @return Formatted list of agents
     */
    public String listAgents() {
        // An empty registry, including one just emptied by cleanup, gets a fixed message instead
        // of a header with zero counts.
        if (agents.isEmpty()) {
            return "No agents have been spawned.";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Active Agents:\n");

        int running = 0, completed = 0, failed = 0;

        for (AgentTask agent : agents.values()) {
            String status;
            switch (agent.state) {
                case STATE_RUNNING:
                    status = "[RUNNING " + (agent.getDurationMs() / 1000) + "s]";
                    running++;
                    break;
                case STATE_COMPLETED:
                    status = "[DONE " + (agent.getDurationMs() / 1000) + "s]";
                    completed++;
                    break;
                case STATE_FAILED:
                    // Failed agents are listed without a duration and are counted separately from
                    // running and completed ones.
                    status = "[FAILED]";
                    failed++;
                    break;
                default:
                    status = "[" + agent.state + "]";
            }
            sb.append("  ").append(agent.id).append(" ").append(status)
                    .append(" - ").append(agent.description).append("\n");
        }

        sb.append("\nSummary: ").append(running).append(" running, ")
                .append(completed).append(" completed, ")
                .append(failed).append(" failed");

        return sb.toString();
    }

    /**
     * Wait for an agent to complete (blocking).
     * 
     * @param agentId Agent ID to wait for
     * @param timeoutMs Timeout in milliseconds
     * @return Agent summary after completion or timeout
     */
    public String waitForAgent(String agentId, long timeoutMs) {
        AgentTask task = agents.get(agentId);
        if (task == null) {
            return "Error: No agent found with ID: " + agentId;
        }

        // A timeout of zero or less makes the deadline already past, so the current summary is
        // returned without waiting.
        long deadline = System.currentTimeMillis() + timeoutMs;

        // The wait polls every 500 ms, so it can return up to about half a second after the agent
        // actually finishes.
        while (STATE_RUNNING.equals(task.state) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Re-setting the interrupt flag keeps the caller's interruption visible; the
                // method still returns whatever summary is current.
                Thread.currentThread().interrupt();
                break;
            }
        }

        return task.getSummary();
    }

    /**
     * Wait for all agents to complete.
     * 
     * @param timeoutMs Timeout in milliseconds
     * @return Summary of all agents
     */
    public String waitForAll(long timeoutMs) {
        // With no agents, or none running, the first pass finds nothing running and returns the
        // list without sleeping.
        long deadline = System.currentTimeMillis() + timeoutMs;

        while (System.currentTimeMillis() < deadline) {
            boolean allDone = true;
            for (AgentTask agent : agents.values()) {
                if (STATE_RUNNING.equals(agent.state)) {
                    allDone = false;
                    break;
                }
            }
            if (allDone)
                break;

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        return listAgents();
    }

    /**
     * Remove all agents that are no longer running.
     */
    public void cleanup() {
        // Ids are gathered first and removed afterwards, so an agent that finishes during the scan
        // stays until the next cleanup.
        List<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, AgentTask> entry : agents.entrySet()) {
            if (!STATE_RUNNING.equals(entry.getValue().state)) {
                toRemove.add(entry.getKey());
            }
        }
        for (String id : toRemove) {
            agents.remove(id);
        }
        logger.info("AGENT", "[CYVOVIO-AGENT] Cleaned up " + toRemove.size() + " agents");
    }

    /**
     * Builds the log line for a finished task: a duration for a completed task, otherwise the
     * stored error text.
     */
    private void notifyAgentComplete(AgentTask task) {
        String status = STATE_COMPLETED.equals(task.state)
                ? "completed (" + (task.getDurationMs() / 1000) + "s)"
                : "failed: " + task.error;

        logger.info("AGENT", "[CYVOVIO-AGENT] Notification: Agent '" + task.description +
                "' " + status);
    }
}
