/*
 * End-to-end tests of approval workflows on a freshly created entity. They build processes and
 * steps, connect them into a diagram, and move a record through submit, approve, revoke and reject
 * as different users. Before each test, the setup creates an entity with approval enabled, has
 * admin save one record, and creates a new user whose role can read the entity, to serve as the
 * first-step approver. Helpers save processes, steps and history entries as generic payloads and
 * read back approval info, history and diagram edges for comparison.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 审批流程与步骤（流程图），记录的提交、审批、撤回、驳回
 */
class ApprovalTest extends LinkerTestBase {

    /**
     * Department ID value passed when creating the approver user.
     */
    static final long ROOT = 10040000000000000L;

    String entity;
    long record;
    long admin;
    /** 一审审批人（可读该实体）的登录名与 ID */
    String account;
    long approver;

    /** 启用审批的实体、一条记录、一个一审审批人 */
    @BeforeEach
    void approvalEntityAndApprover() throws Exception {
        entity = unique("Apv");
        // The entity has approval enabled and uses title as its name field, which the non-matching
        // conditions below test against.
        int code = entity(entity, "{\"enableApproval\":true,\"nameField\":\"title\"}");
        field(code, "title", "text", null);
        record = save(entity, "{\"title\":\"报销单\"}");
        // Admin owns the saved record; the owner ID is read from ownUser.value and becomes the
        // second-step approver.
        admin = ((JSONObject) ok(get("/api/generic/get?id=" + record))).getJSONObject("ownUser").getLongValue("value");
        account = unique("apv");
        // Read permission on the new entity at depth 4. Example: entity code 2001 gives the key
        // "2001R".
        approver = user(account, ROOT, roleWith("{\"" + code + "R\":{\"depth\":4}}"));
    }

    /**
     * activate controls whether the process can be offered; a null condition means no condition.
     * Returns the new process ID value.
     */
    private long process(boolean activate, String condition) throws Exception {
        JSONObject p = JSON.parseObject("{\"@metaentity\":{\"name\":\"ApprovalProcess\"},\"entityName\":\"" + entity + "\"}");
        p.put("approvalProcessName", unique("流程"));
        p.put("activate", activate);
        p.put("condition", condition);
        return ((JSONObject) ok(post("/api/approvalProcess/save", p))).getLongValue("value");
    }

    /**
     * Minimal step payload: process, name and one approver; allowSelectionApprover is left unset.
     */
    private JSONObject stepJson(long process, String name, long approverId) {
        return JSON.parseObject("{\"@metaentity\":{\"name\":\"ApprovalProcessStep\"},\"approvalProcessId\":" + process
                + ",\"approvalProcessStepName\":\"" + name + "\",\"approver\":[" + approverId + "]}");
    }

    private long step(long process, String name, long approverId, String condition) throws Exception {
        // Sets allowSelectionApprover to false and stores the given condition, which may be null.
        JSONObject s = stepJson(process, name, approverId).fluentPut("allowSelectionApprover", false).fluentPut("condition", condition);
        return ((JSONObject) ok(post("/api/approvalProcessStep/save", s))).getLongValue("value");
    }

    /** 两步流程：一审（approver）→ 二审（admin），返回 {流程, 一审, 二审} */
    private long[] twoStepProcess() throws Exception {
        long p = process(true, null);
        long s1 = step(p, "一审", approver, null);
        long s2 = step(p, "二审", admin, null);
        // Connects step one to step two, so step one is the only entry step and step two the only
        // exit step.
        ok(post("/api/approvalProcessStep/connect?sourceId=" + s1 + "&targetId=" + s2, null));
        return new long[]{p, s1, s2};
    }

    /**
     * Builds an ApprovalHistory payload for this test's record. A null nextApprover stays null;
     * otherwise it is wrapped as a one-element array.
     */
    private JSONObject history(String state, Long process, Long step, Long nextStep, Long nextApprover) {
        JSONObject h = JSON.parseObject("{\"@metaentity\":{\"name\":\"ApprovalHistory\"},\"relateRecord\":\"" + record + "\"}");
        h.put("approvalState", state);
        h.put("approvalProcess", process);
        h.put("approvalProcessStep", step);
        h.put("nextApprovalProcessStep", nextStep);
        h.put("nextApprover", nextApprover == null ? null : new long[]{nextApprover});
        return h;
    }

    private JSONObject info() throws Exception {
        return (JSONObject) ok(get("/api/generic/approval/getApprovalInfo?id=" + record));
    }

    /**
     * Edges become sorted "source>target" strings, so that sets compare regardless of the order
     * the diagram returns.
     */
    private Set<String> edges(long process) throws Exception {
        JSONObject diagram = (JSONObject) ok(post("/api/approvalProcess/loadApprovalProcessDiagram?approvalProcessId=" + process, null));
        Set<String> edges = new TreeSet<>();
        diagram.getJSONArray("edges").forEach(o -> edges.add(((JSONObject) o).getString("source") + ">" + ((JSONObject) o).getString("target")));
        return edges;
    }

    @Test
    void processStepsConnectAndDiagram() throws Exception {
        long p = process(true, null);
        assertEquals(entity, ((JSONObject) ok(get("/api/approvalProcess/get?approvalProcessId=" + p))).getString("entityName"));
        long s1 = step(p, "一审", approver, null);
        long s2 = step(p, "二审", admin, null);
        ok(post("/api/approvalProcessStep/connect?sourceId=" + s1 + "&targetId=" + s2, null));
        // Connecting the same pair twice must leave a single link, as the nextSteps size check
        // shows.
        ok(post("/api/approvalProcessStep/connect?sourceId=" + s1 + "&targetId=" + s2, null));
        JSONObject got = (JSONObject) ok(get("/api/approvalProcessStep/get?approvalProcessStepId=" + s1));
        assertEquals(1, got.getJSONArray("nextSteps").size());
        // The diagram adds start and end edges around the two steps.
        assertEquals(Set.of("start>" + s1, s1 + ">" + s2, s2 + ">end"), edges(p));
        JSONObject diagram = (JSONObject) ok(post("/api/approvalProcess/loadApprovalProcessDiagram?approvalProcessId=" + p, null));
        // Nodes count only the two steps; start and end appear only in edges.
        assertEquals(2, diagram.getJSONArray("nodes").size());

        // 断开后两步都是入口也都是出口；start/end 的连线不可断开
        ok(post("/api/approvalProcessStep/disconnect?sourceId=" + s1 + "&targetId=" + s2, null));
        // The request still succeeds, but the start edge remains, as the next assertion shows.
        ok(post("/api/approvalProcessStep/disconnect?sourceId=start&targetId=" + s1, null));
        assertEquals(Set.of("start>" + s1, "start>" + s2, s1 + ">end", s2 + ">end"), edges(p));

        ok(delete("/api/approvalProcessStep/delete?approvalProcessStepId=" + s2));
        // Once a step or process is deleted, get succeeds with null data.
        assertNull(ok(get("/api/approvalProcessStep/get?approvalProcessStepId=" + s2)));
        ok(delete("/api/approvalProcess/delete?approvalProcessId=" + p));
        assertNull(ok(get("/api/approvalProcess/get?approvalProcessId=" + p)));

        // 只有名称和审批人的步骤（未设置是否允许选择审批人）也作为入口步骤提供
        long q = process(true, null);
        ok(post("/api/approvalProcessStep/save", stepJson(q, "一审", approver)));
        // A step saved without allowSelectionApprover is still offered as a root step.
        assertEquals(1, ((JSONArray) ok(get("/api/generic/approval/getRootApprovalProcessSteps?id=" + record + "&approvalProcessId=" + q))).size());

        // 未设置审批人的入口步骤也画进流程图
        long pending = ((JSONObject) ok(post("/api/approvalProcessStep/save", stepJson(q, "待定", approver).fluentRemove("approver")))).getLongValue("value");
        assertTrue(edges(q).contains("start>" + pending));
    }

    @Test
    void submitApproveRevokeAndApproveToTheEnd() throws Exception {
        long[] flow = twoStepProcess();
        JSONArray draft = (JSONArray) ok(get("/api/generic/approval/getApprovalHistory?id=" + record));
        // Before any submit, the history has a DRAFT entry at index 0.
        assertEquals("DRAFT", draft.getJSONObject(0).getString("approvalState"));
        // Only the unconnected head step is offered as a root.
        JSONArray roots = (JSONArray) ok(get("/api/generic/approval/getRootApprovalProcessSteps?id=" + record + "&approvalProcessId=" + flow[0]));
        assertEquals(1, roots.size());
        assertEquals(flow[1], roots.getJSONObject(0).getLongValue("approvalProcessStepId"));

        // Submits into process flow[0], naming step one as the next step and the test user as its
        // approver.
        ok(post("/api/generic/approval/submit", history("SUBMIT", flow[0], null, flow[1], approver)));
        // While approval is pending, generic get answers with code 5001 instead of success.
        assertEquals(5001, get("/api/generic/get?id=" + record).getIntValue("code"));

        // Acts as the approver from here on; login's data is that user's token.
        token = (String) ok(login(account, "pw123456"));
        JSONObject info = info();
        assertEquals("PENDING", info.getString("approvalState"));
        assertTrue(info.getBooleanValue("allowApprove"));
        assertEquals(flow[1], info.getJSONObject("currentApprovalProcessStep").getLongValue("approvalProcessStepId"));
        assertEquals(flow[2], info.getJSONArray("nextApprovalProcessSteps").getJSONObject(0).getLongValue("approvalProcessStepId"));
        // Approves step one and passes the record to step two with admin as the approver.
        ok(post("/api/generic/approval/approval", history("APPROVED", null, flow[1], flow[2], admin)));
        // After acting, the approver may no longer approve this record.
        assertFalse(info().getBooleanValue("allowApprove"));

        // 撤回自己的审批：回到一审，仍由本人审批
        long mine = ((JSONArray) ok(get("/api/generic/approval/getApprovalHistory?id=" + record))).stream().map(o -> (JSONObject) o)
                .filter(o -> o.getJSONObject("approver").getLongValue("userId") == approver).findFirst().orElseThrow()
                .getJSONObject("approvalHistoryId").getLongValue("value");
        ok(post("/api/generic/approval/revoke?historyId=" + mine, null));
        info = info();
        assertEquals("PENDING", info.getString("approvalState"));
        assertEquals(flow[1], info.getJSONObject("currentApprovalProcessStep").getLongValue("approvalProcessStepId"));
        // Approves step one again, so the record returns to step two.
        ok(post("/api/generic/approval/approval", history("APPROVED", null, flow[1], flow[2], admin)));

        // 最后一步没有下一步
        token = adminToken;
        // Admin is now the current approver of the final step.
        info = info();
        assertTrue(info.getBooleanValue("allowApprove"));
        // The final step offers no next steps, so the approval below passes null for both.
        assertEquals(0, info.getJSONArray("nextApprovalProcessSteps").size());
        ok(post("/api/generic/approval/approval", history("APPROVED", null, flow[2], null, null)));
        assertEquals("APPROVED", info().getString("approvalState"));
        // An approved record answers generic get with code 5002.
        assertEquals(5002, get("/api/generic/get?id=" + record).getIntValue("code"));
        JSONArray states = new JSONArray();
        ((JSONArray) ok(get("/api/generic/approval/getApprovalHistory?id=" + record))).forEach(o -> states.add(((JSONObject) o).getString("approvalState")));
        // The full history must hold five entries, exactly one of them a REVOKE.
        assertEquals(5, states.size());
        assertEquals(1, states.stream().filter("REVOKE"::equals).count(), states.toJSONString());

        // 审批人收到通知
        token = (String) ok(login(account, "pw123456"));
        // The approver has at least one unread notification of type APPROVAL.
        assertTrue(((JSONObject) ok(get("/api/notification/unReadCountType"))).getIntValue("APPROVAL") >= 1);
    }

    @Test
    void submitIsNotRevokedOnceTheApproverActed() throws Exception {
        long[] flow = twoStepProcess();
        ok(post("/api/generic/approval/submit", history("SUBMIT", flow[0], null, flow[1], approver)));
        // The first history entry is taken to be the submission.
        long submitted = ((JSONArray) ok(get("/api/generic/approval/getApprovalHistory?id=" + record))).getJSONObject(0)
                .getJSONObject("approvalHistoryId").getLongValue("value");
        token = (String) ok(login(account, "pw123456"));
        ok(post("/api/generic/approval/approval", history("APPROVED", null, flow[1], flow[2], admin)));

        token = adminToken;
        // Once the approver has acted, revoking the submission is refused and the record stays at
        // step two.
        assertEquals("审批历史已更新，请刷新重试", post("/api/generic/approval/revoke?historyId=" + submitted, null).getString("message"));
        assertEquals(flow[2], info().getJSONObject("currentApprovalProcessStep").getLongValue("approvalProcessStepId"));
    }

    @Test
    void offeredProcessesRevokedSubmitStaleApprovalAndReject() throws Exception {
        long[] flow = twoStepProcess();
        // Neither the inactive process nor the active process with a non-matching condition should
        // be offered.
        process(false, null);
        // The condition requires a title different from the saved one, so it never matches this
        // record.
        String notMatching = "{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"title\",\"operator\":\"EQ\",\"value\":\"别的\"}]}";
        process(true, notMatching);
        // Adds an unconnected step whose condition does not match; the root-step count below must
        // still be one.
        step(flow[0], "条件不符", admin, notMatching);

        // 只提供启用且条件相符的流程，条件不符的入口步骤不提供
        JSONObject info = info();
        assertTrue(info.getBooleanValue("allowSubmit"));
        // Only the active process with no condition is offered.
        assertEquals(1, info.getJSONArray("approvalProcesses").size());
        assertEquals(1, ((JSONArray) ok(get("/api/generic/approval/getRootApprovalProcessSteps?id=" + record + "&approvalProcessId=" + flow[0]))).size());

        // 撤回提交：回到草稿
        ok(post("/api/generic/approval/submit", history("SUBMIT", flow[0], null, flow[1], approver)));
        long submitted = ((JSONArray) ok(get("/api/generic/approval/getApprovalHistory?id=" + record))).getJSONObject(0)
                .getJSONObject("approvalHistoryId").getLongValue("value");
        ok(post("/api/generic/approval/revoke?historyId=" + submitted, null));
        // Revoking the submission returns the record to DRAFT.
        assertEquals("DRAFT", info().getString("approvalState"));
        // With approval no longer pending, the record can be read again.
        assertEquals(200, get("/api/generic/get?id=" + record).getIntValue("code"));

        // 不是当前审批人、不是当前步骤：都拒绝
        ok(post("/api/generic/approval/submit", history("SUBMIT", flow[0], null, flow[1], approver)));
        // Admin is not the current approver of step one, so the approval is refused.
        JSONObject r = post("/api/generic/approval/approval", history("APPROVED", null, flow[1], flow[2], admin));
        assertEquals("审批流程已更新，请刷新页面", r.getString("message"));
        token = (String) ok(login(account, "pw123456"));
        // The approver names step two, which is not the current step, so the approval is refused.
        r = post("/api/generic/approval/approval", history("APPROVED", null, flow[2], null, null));
        assertEquals("审批流程已更新，请刷新页面", r.getString("message"));
        // 只能撤回自己最近的审批
        assertEquals("审批历史已更新，请刷新重试", post("/api/generic/approval/revoke?historyId=" + submitted, null).getString("message"));

        // 驳回：提交人可重新提交
        ok(post("/api/generic/approval/approval", history("REJECTED", null, flow[1], flow[2], admin)));
        // As the submitter, admin sees the rejected state and may submit again.
        token = adminToken;
        info = info();
        assertEquals("REJECTED", info.getString("approvalState"));
        assertTrue(info.getBooleanValue("allowSubmit"));
    }
}
