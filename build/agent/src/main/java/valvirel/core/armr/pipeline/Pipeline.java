/*
 * Sends an object through stages ordered by action ranking and then by target, and each stage's
 * output becomes the next stage's input. If a stage returns null the run ends at once, giving back
 * the original input when that stage's action allows it or null when it does not.
 */
package valvirel.core.armr.pipeline;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;
import valvirel.core.utils.ArraysUtils;

@Inaccessible
public final class Pipeline<T> {
   private static final boolean IS_DEBUG = DebugOptions.isDebug();

   private final PipelineStage[] stages;

   public Pipeline(PipelineStage[] stages) {
      this.stages = ArraysUtils.copyOf(stages, stages.length);
      // Runs before the sort, so an empty array or a null stage causes IllegalArgumentException
      // before any ordering is attempted.
      validateStages();
      // Ranks detect 1, allow 2, protect 4 put detect stages first and protect stages last; ties
      // sort by target in reverse.
      Arrays.sort(this.stages);
   }

   /** Performs HTTP input validation.
    *
    * @return input in case of successful validation otherwise null
    * */
   public T run(T obj) {
      T validated = obj;
      for (PipelineStage<T> stage : stages) {
         // "validation" action
         validated = stage.run(validated);
         if (validated == null) {
            // invalid
            return stage.getPipelineAction().isAllowed() ? obj : null;
         }
      }
      return validated;
   }

   public PipelineStage[] getStages() {
      return ArraysUtils.copyOf(stages, stages.length);
   }

   private void validateStages() throws IllegalArgumentException {
      if (stages.length == 0) {
         if (IS_DEBUG) {
            VMLog.__assert(false, "Pipeline stage array is not initialized");
         }
         throw new IllegalArgumentException();
      }

      for (PipelineStage stage : stages) {
         if (stage == null) {
            if (IS_DEBUG) {
               VMLog.__assert(false, "Not all pipeline stages are initialized.");
            }
            throw new IllegalArgumentException();
         }
      }
   }
}
