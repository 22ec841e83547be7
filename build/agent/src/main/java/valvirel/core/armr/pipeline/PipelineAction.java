package valvirel.core.armr.pipeline;

import renlera.api.core.ArmrActionableRule;
import renlera.api.http.ArmrHttpValidationType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;

@Inaccessible
public abstract class PipelineAction<T> {
   private final ArmrActionableRule rule;
   private final String validationType;
   private final int ranking;
   private final String targetName;
   private final ArmrLogger logger;

   public PipelineAction(String validationType, ArmrActionableRule rule, String targetName, int ranking,
                         ArmrLogger logger) {
      this.rule = rule;
      this.validationType = validationType;
      this.ranking = ranking;
      this.targetName = targetName;
      this.logger = logger;
   }

   /**
    * By default the action only logs and returns obj unchanged, so the pipeline continues.
    */
   public T apply(T obj, PipelineStage<T> stage) {
      log(obj, stage);
      return obj;
   }

   /**
    * false means the action fires when validation fails. Overriding this to true makes it fire on
    * valid input instead.
    */
   protected boolean applyWhenValid() {
      return false;
   }

   /**
    * Logs action.
    *
    * Logging is performed from {@code apply(T, PipelineStage)} method.
    *
    * Log extensions added:
    *   validation type, target name (not for {@link ArmrHttpValidationType#METHOD})
    *   "validationRule", {@link PipelineStage} validation description
    *   "value", {@code obj}
    *
    * @param obj current object
    * @param stage executor of the {@code this} action
    * */
   public void log(T obj, PipelineStage<T> stage) {
      if (ArmrRuleReader.shouldLog(rule)) {
         CefEvent evt = logger.buildRuleExecutionEvent(rule, "HTTP input validation",
               CefEventLimits.isAboveLimit(rule));
         if (!ArmrHttpValidationType.METHOD.getName().toString().equals(validationType)) {
            // target name is not added for method validation type
            evt.addExtension(validationType, targetName);
         }
         evt.addExtension("validationRule", stage.getValidationDescription());
         // obj must be non-null whenever this rule logs.
         evt.addExtension("value", obj.toString());
         evt.commit();
      }
   }

   /**
    * Pipeline.run reads this when apply returned null. true returns the original input, and false
    * rejects it.
    */
   public boolean isAllowed() {
      return true;
   }

   final int getRanking() {
      return ranking;
   }
}
