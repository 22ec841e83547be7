package valvirel.core.armr.pipeline;

import sylara.unsafe.Inaccessible;

@Inaccessible
public abstract class PipelineStage<T> implements Comparable<PipelineStage<T>> {
   private final PipelineAction<T> action;
   private final String target;

   public PipelineStage(String target, PipelineAction<T> action) {

      if (action == null) {
         throw new NullPointerException("A valid PipelineAction instance is required");
      }

      if (target == null) {
         throw new NullPointerException("Target is required");
      }

      this.action = action;
      this.target = target;
   }

   /** Performs validation and action
    *
    * @return result of the action if it applies, otherwise {@code obj}
    * */
   protected T run(T obj) {
      // When the action does not fire, obj comes back unchanged.
      return shouldApplyAction(obj) ? action.apply(obj, this) : obj;
   }

   /**
    * @return true if validation of the {@code obj} passed, false otherwise
    * */
   protected abstract boolean isValid(T obj);

   /**
    * Correct invalid value
    *
    * @return Instance without any invalid characters or null if can't be corrected
    * */
   public abstract T correct(T obj);

   /** Return string which helps to understand how validation is performed.
    * This is usually description of validation performed with regular expressions.
    *
    * @return Validation description.
    * */
   public abstract String getValidationDescription();

   public final boolean shouldApplyAction(T obj) {
      // The action fires when isValid equals applyWhenValid. Most actions therefore fire on
      // invalid input, while Allow fires on valid input.
      return action.applyWhenValid() == this.isValid(obj);
   }

   public final PipelineAction<T> getPipelineAction() {
      return action;
   }

   public final String getTarget() {
      return  target;
   }

   @Override
   public int compareTo(PipelineStage<T> obj) {
      // Subtraction cannot overflow for the rankings used (1, 2, 4). Ties are broken by target in
      // reverse order, so "b" sorts before "a".
      int cmp = action.getRanking() - obj.action.getRanking();
      if (cmp == 0) {
         cmp = obj.target.compareTo(this.target);
      }
      return cmp;
   }
}
