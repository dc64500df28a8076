/*
 * Runs the billing servlet actions as the administrator and checks both the replies and the stored
 * rows. It covers tax types, work hour splits, bill rules, service and top-up plans, contract
 * balances and vendor currency. The helpers add the action= prefix and assert substrings. They
 * also read contract 4040's balance columns and turn a day, hour and duration into the getHours
 * query for one seeded request.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;
import org.json.JSONObject;
import org.junit.Test;

public class BillingJobsTest {
    private static final String ADMIN = "administrator";

    private static String get(String params) {
        return TestServer.get(ADMIN, "action=" + params);
    }

    private static String post(String params) {
        return TestServer.post(ADMIN, "action=" + params);
    }

    /**
     * Checks each text separately, so a failure message names the missing piece and shows the
     * whole body.
     */
    private static void has(String body, String... texts) {
        for (String t : texts) {
            assertTrue(t + " in " + body, body.contains(t));
        }
    }

    /**
     * GregorianCalendar months count from zero, so 0 is the first month; the start is local time,
     * and the duration goes in as milliseconds, so 2 hours becomes 7200000.
     */
    private static String hours(int day, int hour, int execHours) {
        long start = new GregorianCalendar(2024, 0, day, hour, 0).getTimeInMillis();
        return get("getHours&reqId=4010&reqCostId=1&startTime=" + start + "&execTime=" + execHours * 3600000L).trim();
    }

    private static Object balance(String col) {
        return TestServer.value("SELECT " + col + " FROM Contract WHERE CONTRACTID = 4040");
    }

    @Test
    public void saveTaxTypeAndDuplicateRolledBack() {
        has(post("saveTaxType&taxName=Bill+GST&taxRate=5"), "success#");
        assertEquals(1L, TestServer.value("SELECT COUNT(*) FROM TaxType WHERE TAXNAME = 'Bill GST'"));
        // The duplicate answer must leave exactly one Bill VAT row with nothing partly inserted,
        // and a later save must still succeed.
        assertEquals("duplicate", post("saveTaxType&taxName=Bill+VAT&taxRate=7").trim());
        assertEquals(1L, TestServer.value("SELECT COUNT(*) FROM TaxType WHERE TAXNAME = 'Bill VAT'"));
        has(post("saveTaxType&taxName=Bill+CGST&taxRate=2"), "success#");
    }

    @Test
    public void getHoursInOperationalHours() {
        // The reply is four #-separated hour totals in the order operational, non-operational,
        // weekend, holiday; a 2 hour job at 10:00 falls wholly in the first.
        assertEquals("2.0#0.0#0.0#0.0", hours(3, 10, 2));
    }

    /**
     * The four totals add back to the 90 requested hours: 3 + 15 + 48 + 24 = 90.
     */
    @Test
    public void getHoursSplitAcrossOperationalWeekendHoliday() {
        // Fri 16:00 to Tue 10:00: Fri 2 oper + 6 non-oper, Sat-Sun weekend, Mon holiday, Tue 9 non-oper + 1 oper
        assertEquals("3.0#15.0#48.0#24.0", hours(5, 16, 90));
    }

    @Test
    public void billRuleNameCheck() {
        assertEquals("true", get("billRuleNameCheck&billRuleName=Bill+Fresh").trim());
    }

    @Test
    public void billRuleNameTakenByAnotherRule() {
        // The name check ignores case against other rules but lets a rule keep its own name, so
        // bill any clashes for rule 4051 while Bill Any is accepted for 4050.
        assertEquals("false", get("billRuleNameCheck&billRuleName=bill+any&billRuleId=4051").trim());
        assertEquals("true", get("billRuleNameCheck&billRuleName=Bill+Any&billRuleId=4050").trim());
    }

    @Test
    public void getServicePlan() {
        String body = get("getServicePlan");
        has(body, "\"spName\":\"Bill Gold\"", "\"spName\":\"Bill Silver\"");
        assertFalse(body.contains("Bill Old"));
    }

    @Test
    public void getSPBillingPeriod() {
        assertEquals("Yearly", new JSONObject(get("getSPBillingPeriod&servicePlanId=4021")).getString("BILLING_PERIOD"));
    }

    @Test
    public void getServicePlanDetails() {
        JSONObject plan = new JSONObject(get("getServicePlanDetails&servicePlanId=4020"));
        assertEquals("Bill Gold", plan.getString("PLANNAME"));
        assertEquals("Bill Ten Hours", plan.getJSONArray("TOPUPPLANS").getJSONObject(0).getString("TOPUPNAME"));
    }

    @Test
    public void mapServicePlans() {
        // servicePlanId is repeated, and each value becomes its own mapping row, giving a count of
        // 2.
        has(post("mapServicePlans&topUpPlanId=4031&servicePlanId=4021&servicePlanId=4022"), "success");
        assertEquals(2L, TestServer.value("SELECT COUNT(*) FROM TopUpPlanMapping WHERE TOPUPPLANID = 4031"));
    }

    @Test
    public void deleteServicePlanTopUpPlanMapping() {
        has(post("deleteServicePlanTopUpPlanMapping&topUpPlanId=4030&servicePlanId=4021"), "success");
        assertEquals(0L, TestServer.value("SELECT COUNT(*) FROM TopUpPlanMapping WHERE TOPUPPLANID = 4030 AND SERVICEPLANID = 4021"));
    }

    @Test
    public void performTopUpActionRaisesBalance() {
        // Balances are read before and after, so the check is relative: this plan adds 10 hours
        // and 500 to the amount.
        double hours = (Double) balance("BALANCEHOURS"), amount = (Double) balance("BALANCEAMOUNT");
        has(post("performTopUpAction&contractId=4040&topUpPlanId=4030"), "success");
        assertEquals(hours + 10, (Double) balance("BALANCEHOURS"), 0.001);
        assertEquals(amount + 500, (Double) balance("BALANCEAMOUNT"), 0.001);
    }

    @Test
    public void topUpRefusedForUnmappedPlan() {
        Object hours = balance("BALANCEHOURS");
        // With plan 4031 the top-up answers failure and the hour balance stays exactly as read
        // before.
        has(post("performTopUpAction&contractId=4040&topUpPlanId=4031"), "failure");
        assertEquals(hours, balance("BALANCEHOURS"));
    }

    @Test
    public void runThroughBillRules() {
        assertEquals("Bill Any", new JSONObject(get("runThroughBillRules&woId=4010&contId=4040")).getString("RULENAME"));
    }

    @Test
    public void firstMatchingBillRuleByOrder() {
        // With the same work log type, the technician id decides which rule matches first: tech 1
        // hits Bill Admin, while tech 2 falls through to Bill Type.
        String call = "runThroughBillRules&woId=4010&contId=4040&currentWorkLogTypeId=7&currentWLTechId=";
        assertEquals("Bill Admin", new JSONObject(get(call + "1")).getString("RULENAME"));
        assertEquals("Bill Type", new JSONObject(get(call + "2")).getString("RULENAME"));
    }

    @Test
    public void getAccountParentContract() {
        String body = get("get_account_parent_contract&accountId=4000&contractID=4040");
        has(body, "Bill Second");
        assertFalse(body.contains("Bill Main"));
    }

    @Test
    public void getVendorCurrency() {
        assertEquals("CHF", get("getVendorCurrency&vendorId=4061").trim());
    }
}
