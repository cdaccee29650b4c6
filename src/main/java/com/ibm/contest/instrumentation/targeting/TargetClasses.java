/*
 * Decides which classes are instrumented, using two comma-separated prefix properties. A class is
 * included when it matches a target prefix (or no targets are given) and matches no excluded
 * prefix. createFromProps parses both properties through parseAndCheckTargetProp, which rejects
 * malformed prefixes and any that overlap Java core packages. It then stores the shared static
 * instance and logs a one-line summary. getInstanceAfterInit builds that instance from the global
 * properties on first use. parseAndCheckTargetProp can also be called alone, with a null
 * collector, just to validate a value.
 */
package com.ibm.contest.instrumentation.targeting;

import com.ibm.contest.config.StateHolder;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.PropertiesReader;

import java.util.Collection;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class TargetClasses {

  /**
   * Set by every createFromProps call, so a later call replaces an earlier instance.
   */
  private static TargetClasses instance;

  public static enum SpecificationPolicy {
    REQUIRE_SPECIFICATION_FORBID_CONTEST_CORE,
    REQUIRE_SPECIFICATION_ALLOW_CONTEST_CORE,
    ALLOW_NO_SPECIFICATION
  }

  private final ClassPrefixSet targets;
  private final ClassPrefixSet excluded;

  public static TargetClasses createFromProps(PropertiesReader props,
      SpecificationPolicy specPolicy, Logger logger) throws TargetSpecificationException {
    ClassPrefixSet targets = new ClassPrefixSet(props, "targetClasses",
        specPolicy == SpecificationPolicy.REQUIRE_SPECIFICATION_FORBID_CONTEST_CORE);
    if (specPolicy == SpecificationPolicy.REQUIRE_SPECIFICATION_FORBID_CONTEST_CORE
        || specPolicy == SpecificationPolicy.REQUIRE_SPECIFICATION_ALLOW_CONTEST_CORE) {
      // An absent or "*" value parses to an empty list, so isSpecified is false here and both
      // REQUIRE policies fail.
      if (!targets.isSpecified)
        throw new TargetSpecificationException("Target classes not specified");
    } else {
      assert specPolicy == SpecificationPolicy.ALLOW_NO_SPECIFICATION;
    }
    // Exclusions never apply the CONTEST_PREFIX ban, but Java core prefixes are still rejected.
    ClassPrefixSet excluded = new ClassPrefixSet(props, "excludedClasses", false);
    instance = new TargetClasses(targets, excluded);
    instance.reportTo(logger);
    return instance;
  }

  private TargetClasses(ClassPrefixSet targets, ClassPrefixSet excluded) {
    this.targets = targets;
    this.excluded = excluded;
  }

  private void reportTo(Logger logger) {
    StringBuilder report = new StringBuilder("targeting ");
    if (!targets.isSpecified) {
      report.append("all classes");
    } else {
      targets.appendShortDescriptionTo(report);
    }
    if (excluded.isSpecified) {
      report.append(", excluding ");
      excluded.appendShortDescriptionTo(report);
    }
    String reportString = report.toString();
    logger.info(reportString);
  }

  /**
   * Exclusion wins over targeting: with targets {com.a.} and excluded {com.a.b.}, com.a.X is
   * included but com.a.b.Y is not; with no targets, everything not excluded is included.
   */
  public boolean isClassIncluded(String className) {
    boolean isTargetClass = !targets.isSpecified || targets.containsPrefixFor(className);
    return isTargetClass && !excluded.containsPrefixFor(className);
  }

  /**
   * Prefix list read from one property; isSpecified is false exactly when the list is empty, as
   * for a missing or "*" value.
   */
  private static class ClassPrefixSet {

    final boolean isSpecified;
    final Collection<String> prefixes;

    ClassPrefixSet(PropertiesReader props, String propertyName, boolean forbidContestCore)
        throws TargetSpecificationException {
      prefixes = getTargetsFromProp(props.getStringProperty(propertyName, "*"), forbidContestCore);
      isSpecified = !prefixes.isEmpty();
    }


    /**
     * Plain startsWith test, so prefix "com.a" also matches class "com.ab.X"; a trailing dot
     * limits a prefix to a package.
     */
    boolean containsPrefixFor(String className) {
      for (String prefix : prefixes) {
        if (className.startsWith(prefix))
          return true;
      }
      return false;
    }

    void appendShortDescriptionTo(StringBuilder report) {
      int numPrefixes = prefixes.size();
      if (numPrefixes == 1) {
        report.append("classes beginning with: ").append(prefixes.iterator().next());
      } else {
        // Only reached with a non-empty set, since reportTo describes a set only when isSpecified
        // is true.
        assert numPrefixes > 1;
        report.append(numPrefixes).append(" class prefixes");
      }
    }
  }

  /**
   * "*" means no prefixes: the empty string yields no tokens, so the list comes back empty. A
   * validation message is wrapped in a TargetSpecificationException naming the value.
   */
  private static Collection<String> getTargetsFromProp(String value, boolean forbidContestCore)
      throws TargetSpecificationException {
    if (value.equals("*"))
      value = "";
    Collection<String> ret = new LinkedList<String>();
    String errorMessage = parseAndCheckTargetProp(value, ret, forbidContestCore);
    if (errorMessage != null) {
      throw new TargetSpecificationException("illegal value of target/exclude classes (" + value
          + "): " + errorMessage);
    }
    return ret;
  }

  /***
   * Parses and checks the value of the property specifying target classes.
   * 
   * @param value The value of the target classes property.
   * @param targetsCollector If not-null, the valid targets, in separated form, will be added to it.
   *        Otherwise, the value is only checked. Clients that just want to do a validity check
   *        should pass null.
   * @return null if valid, an error message otherwise.
   */
  public static String parseAndCheckTargetProp(String value, Collection<String> targetsCollector,
      boolean forbidContestCore) {
    final boolean collectPrefixes = targetsCollector != null;
    // Slashes become dots, so "com/foo/" is accepted as "com.foo.". StringTokenizer drops empty
    // items, so "a,,b" gives two prefixes, while a space after a comma makes the item fail
    // CLASS_PREFIX.
    String currentVal = value.replace('/', '.');
    StringTokenizer tok = new StringTokenizer(currentVal, ",");
    while (tok.hasMoreTokens()) {
      String cur = tok.nextToken();
      String errorMessage = checkPrefixValidity(cur, forbidContestCore);
      // Stops at the first bad item; items already added to the collector stay there.
      if (errorMessage != null)
        return errorMessage;
      if (collectPrefixes)
        targetsCollector.add(cur);
    }
    return null;
  }

  static String checkPrefixValidity(String cur, boolean forbidContestCore) {
    if (!CLASS_PREFIX.matcher(cur).matches())
      return "Must be a list of prefixes of fully-qualified class names. List items are separated by commas.";
    // The two-way startsWith check rejects prefixes inside CONTEST_PREFIX and also shorter ones,
    // such as "com", that would cover it.
    if (forbidContestCore
        && (cur.startsWith(CONTEST_PREFIX) || CONTEST_PREFIX.startsWith(cur)))
      return "May contain " + CONTEST_PREFIX;
    // Applied for every caller and in both directions: "java" and "j" fail because "java." starts
    // with them.
    for (int i = JAVA_CORE_PREFIXES.length - 1; i >= 0; i--) {
      String javaCorePrefix = JAVA_CORE_PREFIXES[i];
      if (cur.startsWith(javaCorePrefix) || javaCorePrefix.startsWith(cur)) {
        return "May contain java core classes";
      }
    }
    return null;
  }

  /**
   * Dot-separated identifiers, an optional trailing dot, then an optional class part; "com.foo.",
   * "com.foo.Bar" and "com.foo.Bar$1" match, "1com" and "com..foo" do not.
   */
  private static final Pattern CLASS_PREFIX =
      Pattern.compile("[a-zA-Z_]\\w*(?:\\.[a-zA-Z_]\\w*)*\\.?(?:[a-zA-Z_]\\w*\\$?\\w*)?");
  // The part after the package name above is the class name; its non-initial part may contain
  // underscores, digits and a '$'.

  private static final String CONTEST_PREFIX = "com.ibm.contest";
  static {
    // With assertions enabled, checks that this class's own name lies under CONTEST_PREFIX.
    assert TargetClasses.class.getName().startsWith(CONTEST_PREFIX);
  }

  private static final String[] JAVA_CORE_PREFIXES = { "java.", "javax.", "org.ietf.", "org.omg.",
      "org.w3c.", "org.xml." };

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "LI_LAZY_INIT_STATIC", justification = "assumed to be called only "
      + "from ConTest initialization (including extension initialization). No synchronization "
      + "needed.")
  public static TargetClasses getInstanceAfterInit(SpecificationPolicy specPolicy)
      throws TargetSpecificationException {
    // specPolicy is used only when no instance exists yet, so a caller may receive one built under
    // another policy.
    if (instance == null) {
      instance = createFromProps(StateHolder.getPropertiesAfterInit().getPropsHolder(), specPolicy,
          VerbosePrinter.asLogger());
    }
    return instance;
  }

}
