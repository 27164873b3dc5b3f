/*
 * Holds one argument of a Predicate: its role label, the Term list that fills it, a map from type
 * name to weight, and whether it must be matched. The types stay null until setTypes is called.
 */
package edu.cmu.lti.javelin.qa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An argument of a predicate: a role such as ARG0, its terms and its types.
 */
public class Argument {
  private String role;

  private List<Term> terms;

  private Map<String, Double> types;

  private boolean required;

  public Argument(String role, List<Term> terms, boolean required) {
    this.role = role;
    this.terms = terms;
    this.required = required;
  }

  /**
   * The copy has its own term list and types, so changing its role or
   * required flag leaves the original as it is.
   */
  public Argument(Argument argument) {
    // The list copy is shallow, so the Term objects are shared and editing a term through the copy
    // also changes the original's; a null types map stays null in the copy.
    this(argument.role, new ArrayList<Term>(argument.terms), argument.required);
    if (argument.types != null)
      types = new HashMap<String, Double>(argument.types);
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public List<Term> getTerms() {
    return terms;
  }

  public Map<String, Double> getTypes() {
    return types;
  }

  public void setTypes(Map<String, Double> types) {
    this.types = types;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }
}
