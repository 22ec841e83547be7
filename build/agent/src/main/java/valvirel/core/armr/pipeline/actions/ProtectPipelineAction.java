/*
 * Fires on input that fails validation, logs, and returns null. Because isAllowed is false, the
 * Pipeline then returns null instead of the input. Its rank of 4 sorts it after allow and detect
 * stages.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class ProtectPipelineAction<T> extends PipelineAction<T> {
   public ProtectPipelineAction(String validationType, ArmrActionableRule rule, String target, ArmrLogger logger) {
      super(validationType, rule, target, 4, logger);
   }
   
   @Override
   public T apply(T obj, PipelineStage<T> stage) {
      super.apply(obj, stage);
      return null;
   }


   @Override
   public final boolean isAllowed() {
      return false;
   }
}
