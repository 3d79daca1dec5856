/*
 * Holds the JSON-writing steps shared by the cascade, flow and step stats serializers, each of
 * which opens an object and calls these helpers in turn. addStatsHeader stamps the write time.
 * addCascadingStats adds the finished flag, the status, the time of the current status, a set of
 * durations and any throwable. writeCounters and writeDiagnostics are extras that a subclass calls
 * when it needs them. Every helper writes fields into an object the caller has already opened, so
 * the calls must fall between writeStartObject and writeEndObject.
 */
package driven.management.cascading.json.stats;

import cascading.stats.CascadingStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.json.CascadingSerializer;
import driven.management.json.SerializerUtils;
import driven.management.json.diagnostics.Diagnostics;
import driven.management.json.diagnostics.DiagnosticsParser;
import driven.management.meta.StatsFields;

import java.io.IOException;
import java.util.Collection;

public abstract class StatsSerializer<T> extends CascadingSerializer<T> {
    @Override
    public String getDocumentType() {
        return "Stats";
    }

    protected void addStatsHeader(JsonGenerator jsonGenerator) throws IOException {
        // The update time is the moment of serialization, not a time read from the stats.
        jsonGenerator.writeNumberField(StatsFields.LAST_UPDATE_TIME, System.currentTimeMillis());
        SerializerUtils.writeCollectionSet(jsonGenerator);
    }

    protected void addCascadingStats(CascadingStats cascadingStats, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeBooleanField(StatsFields.FINISHED, cascadingStats.isFinished());
        jsonGenerator.writeStringField(StatsFields.STATUS, cascadingStats.getStatus().toString());
        writeStatusTime(cascadingStats, jsonGenerator);
        writeDurations(cascadingStats, jsonGenerator);
        writeThrowable(jsonGenerator, StatsFields.THROWABLE, cascadingStats.getThrowable(), true);
    }

    /**
     * Picks the timestamp that matches the current status, and all the finished states share the
     * finish time. Any status not listed leaves the field at 0.
     */
    private void writeStatusTime(CascadingStats cascadingStats, JsonGenerator jsonGenerator) throws IOException {
        long statusTime = 0;

        switch (cascadingStats.getStatus()) {
            case PENDING:
                statusTime = cascadingStats.getPendingTime();
                break;
            case STARTED:
                statusTime = cascadingStats.getStartTime();
                break;
            case SUBMITTED:
                statusTime = cascadingStats.getSubmitTime();
                break;
            case RUNNING:
                statusTime = cascadingStats.getRunTime();
                break;
            case SKIPPED:
            case SUCCESSFUL:
            case STOPPED:
            case FAILED:
                statusTime = cascadingStats.getFinishedTime();
                break;
        }

        jsonGenerator.writeNumberField(StatsFields.STATUS_TIME, statusTime);
    }

    /**
     * The order of this array matters: writeDurations reads index 1 as the start time and index 4
     * as the finish time.
     */
    private void writeDurations(CascadingStats cascadingStats, JsonGenerator jsonGenerator) throws IOException {
        Long[] times = new Long[]{
                cascadingStats.getPendingTime(),
                cascadingStats.getStartTime(),
                cascadingStats.getSubmitTime(),
                cascadingStats.getRunTime(),
                cascadingStats.getFinishedTime()
        };

        writeDurations(jsonGenerator, times);
    }

    // first non-zero time at or after ord, or stopTime if none is set
    private Long getNextTime(Long[] times, Long stopTime, int ord, int stopOrd) {
        if (times[ord] != 0) {
            return times[ord];
        }

        // ord stays below stopOrd, because the recursion ends at stopOrd - 1 and returns stopTime
        // there when that time is unset too.
        if (ord + 1 == stopOrd) {
            return stopTime;
        }

        return getNextTime(times, stopTime, ord + 1, stopOrd);
    }

    /**
     * The headline duration runs from start to finish, or from start to now while unfinished, and
     * is 0 when never started; for example, start 200 with no finish and now 1000 gives 800. The
     * method then writes each raw time, and one duration per ordered pair, whose end is the first
     * set time at or after the later index, or now if none is set.
     */
    protected void writeDurations(JsonGenerator jsonGenerator, Long[] times) throws IOException {
        long currentTime = System.currentTimeMillis();

        if (times[1] == 0) {
            jsonGenerator.writeNumberField(StatsFields.DURATION, 0);
        } else if (times[4] == 0) {
            jsonGenerator.writeNumberField(StatsFields.DURATION, currentTime - times[1]);
        } else {
            jsonGenerator.writeNumberField(StatsFields.DURATION, times[4] - times[1]);
        }

        // Writes the raw timestamps, where 0 marks an unset time.
        for (int i = 0; i < StatsFields.TIME_NAMES.length; i++) {
            jsonGenerator.writeNumberField(StatsFields.TIME_NAMES[i], times[i]);
        }

        // count indexes DURATIONS by pair position, so each pair keeps a fixed field name even
        // when some pairs are skipped.
        int count = 0;

        // one duration per pair of states; pairs starting at an unset time are skipped
        for (int i = 0; i < StatsFields.TIME_NAMES.length; i++) {
            if (times[i] != 0) {
                for (int j = i + 1; j < StatsFields.TIME_NAMES.length; j++) {
                    // Example with times 100, 200, 0, 0, 0 and now 1000: pair (0,1) gives 200 -
                    // 100 = 100, and pair (0,2) finds no later set time and uses now, giving 900.
                    // Math.max clamps any negative result to 0.
                    jsonGenerator.writeNumberField(
                            StatsFields.DURATIONS[count++],
                            Math.max(0, getNextTime(times, currentTime, j, StatsFields.TIME_NAMES.length) - times[i])
                    );
                }
            } else {
                // Skips the length - 1 - i pairs that start at index i; with five names and index
                // 0 unset, count jumps by 4.
                count += StatsFields.TIME_NAMES.length - 1 - i;
            }
        }
    }

    /**
     * A null throwable writes nothing at all, so the field is absent rather than null.
     */
    protected void writeThrowable(JsonGenerator jsonGenerator, String fieldName, Throwable throwable, boolean writeCause) throws IOException {
        if (throwable == null) {
            return;
        }

        jsonGenerator.writeObjectFieldStart(fieldName);
        jsonGenerator.writeStringField("message", throwable.getMessage());
        jsonGenerator.writeStringField("type", throwable.getClass().getName());

        StackTraceElement[] trace = throwable.getStackTrace();

        jsonGenerator.writeArrayFieldStart("trace");
        {
            for (StackTraceElement element : trace) {
                jsonGenerator.writeString(element.toString());
            }
        }
        jsonGenerator.writeEndArray();

        // The recursive call passes false, so only the direct cause is written, and a throwable
        // whose cause is itself is not repeated.
        if (writeCause && throwable.getCause() != null && throwable.getCause() != throwable) {
            writeThrowable(jsonGenerator, "cause", throwable.getCause(), false);
        }

        jsonGenerator.writeEndObject();
    }

    /**
     * The trace array is always written, empty when diagnostics is null. The parsed failure fields
     * appear only when there is at least one trace line.
     */
    protected void writeDiagnostics(String[] diagnostics, JsonGenerator jsonGenerator) throws IOException {
        if (diagnostics == null) {
            diagnostics = new String[0];
        }

        jsonGenerator.writeArrayFieldStart(StatsFields.TRACE);
        {
            for (String element : diagnostics) {
                jsonGenerator.writeString(element);
            }
        }
        jsonGenerator.writeEndArray();

        if (diagnostics.length != 0) {
            Diagnostics diagnosticsData = DiagnosticsParser.parse(diagnostics);

            jsonGenerator.writeStringField(StatsFields.FAILED_BRANCH_NAME, diagnosticsData.branchName);
            jsonGenerator.writeStringField(StatsFields.FAILED_PIPE_LOCATION, diagnosticsData.pipeLocation);
            jsonGenerator.writeStringField(StatsFields.FAILED_CAUSE, diagnosticsData.failureCause);
            jsonGenerator.writeStringField(StatsFields.FAILED_METHOD_LOCATION, diagnosticsData.failedMethodLocation);
        }
    }

    protected void writeCounters(CascadingStats cascadingStats, JsonGenerator jsonGenerator) throws IOException {
        Collection<String> groups = cascadingStats.getCounterGroups();

        jsonGenerator.writeObjectFieldStart(StatsFields.COUNTERS);
        {
            for (String group : groups) {
                // Dots in group names become colons in the JSON key, and each group holds one
                // numeric field per counter.
                jsonGenerator.writeObjectFieldStart(group.replace('.', ':'));
                {
                    Collection<String> counters = cascadingStats.getCountersFor(group);

                    for (String counter : counters) {
                        jsonGenerator.writeNumberField(counter, cascadingStats.getCounterValue(group, counter));
                    }
                }
                jsonGenerator.writeEndObject();
            }
        }
        jsonGenerator.writeEndObject();
    }
}
