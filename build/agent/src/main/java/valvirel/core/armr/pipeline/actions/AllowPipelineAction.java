/*
 * Fires on input that passes its stage's validation, logs, and returns null to end the pipeline
 * run. Because isAllowed stays true, the Pipeline then returns the untouched original input. Its
 * rank of 2 places it between detect and protect stages.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class AllowPipelineAction<T> extends PipelineAction<T> {
   public AllowPipelineAction(String validationType, ArmrActionableRule rule, String target, ArmrLogger logger) {
      super(validationType, rule, target, 2, logger);
   }

   @Override
   public T apply(T obj, PipelineStage<T> stage) {
      super.apply(obj, stage);
      return null;
   }

   @Override
   protected final boolean applyWhenValid() {
      return true;
   }
}
