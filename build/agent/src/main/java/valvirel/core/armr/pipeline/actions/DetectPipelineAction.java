/*
 * Fires on input that fails validation, logs, and hands the input back unchanged so later stages
 * still run. Its rank of 1 sorts it ahead of all other actions.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;

@Inaccessible
public class DetectPipelineAction<T> extends PipelineAction<T> {
   public DetectPipelineAction(String validationType, ArmrActionableRule rule, String target, ArmrLogger logger) {
      super(validationType, rule, target, 1, logger);
   }
}
