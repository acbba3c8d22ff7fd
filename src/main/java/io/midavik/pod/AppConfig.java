/*
 * Holds the app's server addresses and sync interval choices as static fields shared by the whole
 * process. A static initializer picks one set of URLs by comparing fixed string pairs, two tiers
 * deep: an outer choice among partner sets and an inner choice among build stages. Both sides of
 * every comparison are literals, so the outcome is fixed when the class is built, and changing
 * which set is used means editing those literals. The interval label array and the
 * index-to-minutes map are kept in step by position.
 */
package io.midavik.pod;

import java.util.HashMap;

public class AppConfig {
  public static final int MAX_RETRIES = 3;
  /**
   * These mutable static fields have no value until the static block runs on first use of
   * AppConfig, and any field a branch leaves unset stays null.
   */
  public static String apiUrl;
  public static String cloudUrl;
  public static String reportApiUrl;
  public static String loginUrl;
  public static String reportPdfUrl;

  static {
    // Both operands are literals, so this test is false and control falls to the next outer
    // branch. Within each branch, only the inner test with "release" on both sides is true.
    if ("PartnerTwo".equalsIgnoreCase("PartnerOne")) {
      if ("debug".equalsIgnoreCase("release")) {        // DEV
        apiUrl = "https://dev.api.vendor.example/";
        cloudUrl = "https://dev.cloud.vendor.example/";
        reportApiUrl = "https://dev.api.vendor.example/";
        loginUrl = "http://cloud.partner-two.example/Login.aspx";
        reportPdfUrl = "http://203.0.113.10:8080/ShowBTReportPDF.aspx";
      } else if ("staging".equalsIgnoreCase("release")) { // STAGING
        apiUrl = "https://staging.api.vendor.example/";
        cloudUrl = "https://staging.cloud.vendor.example/";
        reportApiUrl = "https://staging.api.vendor.example/";
        loginUrl = "http://cloud.partner-two.example/Login.aspx";
        reportPdfUrl = "http://203.0.113.10:8080/ShowBTReportPDF.aspx";
      } else if ("release".equalsIgnoreCase("release")) { // PRODUCTION
        apiUrl = "https://api.vendor.example/";
        cloudUrl = "https://cloud.vendor.example/";
        reportApiUrl = "https://api.vendor.example/";
        loginUrl = "http://cloud.partner-two.example/Login.aspx";
        reportPdfUrl = "http://cloud.partner-two.example/ShowBTReportPDF.aspx";
      } else if ("home".equalsIgnoreCase("release")) {
        apiUrl = "https://api.vendor.example/";
        cloudUrl = "https://cloud.vendor.example/";
        reportApiUrl = "https://api.vendor.example/";
        loginUrl = "http://cloud.partner-two.example/Login.aspx";
        reportPdfUrl = "http://cloud.partner-two.example/ShowBTReportPDF.aspx";
      }
    } else if ("PartnerOne".equalsIgnoreCase("PartnerOne")) {
      // No sub-branch of this outer branch assigns reportPdfUrl, so it stays null whenever this
      // branch runs.
      if ("debug".equalsIgnoreCase("release")) { //DEV
        apiUrl = "https://dev.api.vendor.example/";
        cloudUrl = "https://partner-one.cloud.vendor.example/";
        reportApiUrl = "https://dev.api.vendor.example/";
        loginUrl = "https://partner-one.cloud.vendor.example";

      } else if ("staging".equalsIgnoreCase("release")) { // STAGING
        apiUrl = "https://partner-one-staging.api.vendor.example/";
        cloudUrl = "https://partner-one.cloud.vendor.example/";
        reportApiUrl = "https://partner-one-staging.api.vendor.example/";
        loginUrl = "https://partner-one.cloud.vendor.example/#/search";

      } else if ("release".equalsIgnoreCase("release")) { // PRODUCTION
        apiUrl = "https://partner-one.api.vendor.example/";
        cloudUrl = "https://ble.partner-one.example/";
        reportApiUrl = "https://partner-one.api.vendor.example/";
        loginUrl = "https://ble.partner-one.example/#/search";
      } else if ("home".equalsIgnoreCase("release")) {
        apiUrl = "https://partner-one.api.vendor.example/";
        cloudUrl = "https://ble.partner-one.example/";
        reportApiUrl = "https://partner-one.api.vendor.example/";
        loginUrl = "https://ble.partner-one.example/#/search";
      }
    } else {
      if ("debug".equalsIgnoreCase("release")) {        // DEV
        apiUrl = "https://dev.api.vendor.example/";
        cloudUrl = "https://dev.cloud.vendor.example/";
        reportApiUrl = "https://dev.api.vendor.example/";
        loginUrl = "https://dev.cloud.vendor.example/#/search";
      } else if ("staging".equalsIgnoreCase("release")) { // STAGING
        apiUrl = "https://staging.api.vendor.example/";
        cloudUrl = "https://staging.cloud.vendor.example/";
        reportApiUrl = "https://staging.api.vendor.example/";
        loginUrl = "https://staging.cloud.vendor.example/#/search";
      } else if ("release".equalsIgnoreCase("release")) { // PRODUCTION
        apiUrl = "https://api.vendor.example/";
        cloudUrl = "https://cloud.vendor.example/";
        reportApiUrl = "https://api.vendor.example/";
        loginUrl = "https://cloud.vendor.example/#/search";
      } else if ("home".equalsIgnoreCase("release")) {
        apiUrl = "https://api.vendor.example/";
        cloudUrl = "https://cloud.vendor.example/";
        reportApiUrl = "https://api.vendor.example/";
        loginUrl = "https://cloud.vendor.example/#/search";
      }
    }
  }

  /**
   * Display labels whose position is the key into intervalMinutes, so the two must change
   * together.
   */
  public static final String[] intervalLabels = new String[]{"10 min",
      "15 min",
      "20 min",
      "30 min",
      "45 min",
      "60 min"};
  /**
   * Double-brace initialization makes an anonymous HashMap subclass filled at class load. For
   * example, index 3 maps to 30 minutes, which matches the label "30 min". Final fixes only the
   * reference, so put calls elsewhere can still change the entries.
   */
  public static final HashMap<Integer, Integer> intervalMinutes = new HashMap<Integer, Integer>() {{
    put(0, 10);
    put(1, 15);
    put(2, 20);
    put(3, 30);
    put(4, 45);
    put(5, 60);
  }};
}
