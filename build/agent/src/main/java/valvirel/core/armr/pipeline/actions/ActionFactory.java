/*
 * Picks the action class from the rule's action type and passes rulePart as the action's target
 * name. Any type other than allow, detect or protect causes IllegalArgumentException, whose
 * message carries that type.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;

public final class ActionFactory {

   public static <T> PipelineAction<T> create(String validationType, ArmrActionableRule rule, String rulePart,
                                              ArmrLogger logger) {
      switch (rule.getAction().getActionType()) {
         case ALLOW:
            return new AllowPipelineAction<>(validationType, rule, rulePart, logger);
         case DETECT:
            return new DetectPipelineAction<>(validationType, rule, rulePart, logger);
         case PROTECT:
            return new ProtectPipelineAction<>(validationType, rule, rulePart, logger);
         default:
            throw new IllegalArgumentException("Unknown PipelineAction type: " + rule.getAction().getActionType());
      }
   }

}
