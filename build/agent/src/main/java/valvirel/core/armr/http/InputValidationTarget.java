/*
 * Holds the validation stages for one named input at one URI. Stages collect in a pending list
 * until commit freezes them into a pipeline. Before commit, getValidationPipeline returns null.
 * commit drops the pending list, so stages must all be added before it, and it may run only once.
 */
package valvirel.core.armr.http;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

import valvirel.core.armr.pipeline.Pipeline;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;

@Inaccessible
final class InputValidationTarget {

    static final InputValidationTarget[] EMPTY_ARRAY = new InputValidationTarget[0];

    private final InputValidationKey key;
    /**
     * Keeps the name's original case, while the key holds the lowercased form used for lookups.
     */
    private final String name;

    private Pipeline<String> pipeline;
    private ArrayList<PipelineStage<String>> pendingStages;

    InputValidationTarget(String uri, String name) {
        if (uri == null || name == null) {
            throw new NullPointerException("Both `URI` and `name` are mandatory arguments");
        }

        this.name = name;
        this.key = InputValidationKey.keyFor(uri, name);

        this.pendingStages = new ArrayList<PipelineStage<String>>();
    }

    void addValidationStages(PipelineStage[] stages) {
        for (PipelineStage<String> stage : stages) {
            this.pendingStages.add(stage);
        }
    }

    /**
     * Works in both phases: it reads from the pipeline after commit and from the pending list
     * before it.
     */
    PipelineStage[] getValidationStages() {
        if (this.pipeline != null) {
            return pipeline.getStages();
        }

        return pendingStages.toArray(new PipelineStage[0]);
    }

    public Pipeline<String> getValidationPipeline() {
        return pipeline;
    }

    public InputValidationKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void commit() {
        if (pipeline != null) {
            if (DebugOptions.isDebug()) {
                VMLog.__assert(false, "Validation pipeline is already committed for target with key=" + key);
            }
            // A second commit always throws. Debug mode only adds an assertion message first.
            throw new IllegalStateException();
        }

        this.pipeline = new Pipeline<String>(pendingStages
                .toArray(new PipelineStage[0]));

        this.pendingStages = null;
    }

}
