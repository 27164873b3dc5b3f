/*
 * Bundles a target Term with its arguments; the focus and priority are set after construction and
 * stay null and 0.0 until then.
 */
package edu.cmu.lti.javelin.qa;

import java.util.List;

/**
 * A target word with its arguments, the argument in focus and a priority.
 */
public class Predicate {
  private Term target;

  private List<Argument> arguments;

  /**
   * The tests expect this to be the same object as one of the arguments, not a copy.
   */
  private Argument focus;

  private double priority;

  public Predicate(Term target, List<Argument> arguments) {
    this.target = target;
    this.arguments = arguments;
  }

  public Term getTarget() {
    return target;
  }

  public List<Argument> getArguments() {
    return arguments;
  }

  public Argument getFocus() {
    return focus;
  }

  public void setFocus(Argument focus) {
    this.focus = focus;
  }

  public double getPriority() {
    return priority;
  }

  public void setPriority(double priority) {
    this.priority = priority;
  }
}
