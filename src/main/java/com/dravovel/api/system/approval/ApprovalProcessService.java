/*
 * Stores approval processes and turns their steps into a diagram of nodes and edges. save, get and
 * delete pass straight to LinkerDB. loadApprovalProcessDiagram reads every step of one process and
 * makes a node for each. It adds an edge to each id in a step's nextSteps, or to "end" when the
 * step has none. It then asks rootNodes for the steps that no step of the process points to and
 * links "start" to each. Node and edge ends are step id values as strings, so they match by those
 * strings.
 */
package com.dravovel.api.system.approval;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.approval.ApprovalProcessDiagram;
import com.dravovel.pojo.approval.ApprovalProcessEdge;
import com.dravovel.pojo.approval.ApprovalProcessStepNode;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApprovalProcessService {

    private static final Logger log = LoggerFactory.getLogger(ApprovalProcessService.class);

    @Resource
    LinkerDB linkerDB;

    public void save(Record record) {
        linkerDB.save(record);
    }

    public Record get(ID approvalProcessId) {
        return linkerDB.find(approvalProcessId);
    }

    public void delete(ID approvalProcessId) {
        linkerDB.delete(approvalProcessId);
    }

    public ApprovalProcessDiagram loadApprovalProcessDiagram(ID approvalProcessId) {
        ApprovalProcessDiagram diagram = new ApprovalProcessDiagram();
        List<ApprovalProcessStepNode> nodes = new LinkedList<>();
        List<ApprovalProcessEdge> edges = new LinkedList<>();

        List<Record> records = linkerDB.records("select * from ApprovalProcessStep where approvalProcessId=?", approvalProcessId);
        for (Record record : records) {
            // The position column holds JSON text and is parsed into an object; the node id is the
            // step id's value turned into a string.
            ApprovalProcessStepNode node = new ApprovalProcessStepNode(record.id().getValue() + "", JSON.parseObject(record.getString("position")), record.getString("approvalProcessStepName"), record.getIDArray("approver"), record.getString("remark"));
            nodes.add(node);
            ID[] nextSteps = record.getIDArray("nextSteps");
            if (nextSteps != null && nextSteps.length > 0) {
                for (ID nextStep : nextSteps) {
                    edges.add(new ApprovalProcessEdge(record.id().getValue() + "", nextStep.getValue() + ""));
                }
            } else {
                // A step with null or empty nextSteps counts as final, so it gets exactly one edge
                // to the "end" pseudo-node.
                edges.add(new ApprovalProcessEdge(record.id().getValue() + "", "end"));
            }

        }
        //获取入口节点
        rootNodes(approvalProcessId).forEach(node -> edges.add(new ApprovalProcessEdge("start", node.getId())));

        diagram.setNodes(nodes);
        diagram.setEdges(edges);

        return diagram;
    }


    /**
     * Finds entry steps with native SQL. A step qualifies when no step with non-null NEXT_STEPS
     * has a JSON array containing its id, which is passed to JSON_CONTAINS through CAST ... AS
     * CHAR. Steps reachable only through a cycle are never returned, so they get no "start" edge.
     */
    public List<ApprovalProcessStepNode> rootNodes(ID approvalProcessId) {
        String sql = "SELECT s1.APPROVAL_PROCESS_STEP_ID, s1.APPROVAL_PROCESS_STEP_NAME, s1.POSITION,  s1.APPROVER FROM approval_process_step s1\n" +
                "WHERE NOT EXISTS (\n" +
                "    SELECT 1\n" +
                "    FROM approval_process_step s2\n" +
                "    WHERE s2.NEXT_STEPS IS NOT NULL\n" +
                "    AND APPROVAL_PROCESS_ID=" + approvalProcessId.getValue() + "\n" +
                "    AND JSON_CONTAINS(s2.NEXT_STEPS, CAST(s1.APPROVAL_PROCESS_STEP_ID AS CHAR), '$')\n" +
                ") AND APPROVAL_PROCESS_ID = " + approvalProcessId.getValue();

        // nativeList gives raw rows whose columns follow the SELECT order: id, name, position,
        // approver.
        List<Object[]> objects = linkerDB.query(sql).nativeList();

        List<ApprovalProcessStepNode> nodes = new LinkedList<>();

        for (Object[] row : objects) {
            // A null approver column becomes an empty array, so the node gets zero approvers
            // instead of failing on parse.
            JSONArray approver = row[3] == null ? new JSONArray() : JSON.parseArray(row[3].toString());
            ID[] approverIds = new ID[approver.size()];
            for (int i = 0; i < approver.size(); i++) {
                approverIds[i] = ID.id(approver.getLong(i));
            }

            // The four-argument constructor leaves out the remark; loadApprovalProcessDiagram uses
            // only the id of these nodes.
            ApprovalProcessStepNode node = new ApprovalProcessStepNode(row[0].toString(), JSON.parseObject(row[2].toString()), row[1].toString(), approverIds);
            nodes.add(node);
        }

        return nodes;
    }

}
