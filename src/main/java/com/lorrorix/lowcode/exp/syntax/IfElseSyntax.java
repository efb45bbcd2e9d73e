/*
 * Builds and runs if / else if / else nodes shaped as
 * {"t":"if","v":[{"c":condition,"v":[statements]}, ...]}. init creates the node and marks the
 * content as in an if. parse, called as characters arrive, adds a branch entry each time it sees
 * "){" or "else{" at depth zero. While status is "inIf", doInIf collects that branch's statements.
 * The ifStack kept on SyntaxContent tracks brace depth across these calls: branches push it and
 * ";}" or "}}" pop it. A nested if is buffered as raw text and parsed separately by
 * lorrorixSyntaxTreeManager.getSyntaxTree. handle runs only the first branch whose condition
 * holds, or the else branch.
 */
package com.lorrorix.lowcode.exp.syntax;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.exp.domain.SyntaxContent;
import com.lorrorix.lowcode.exp.domain.SyntaxExp;
import com.lorrorix.lowcode.exp.manager.LorrorixSyntaxTreeManager;
import com.lorrorix.lowcode.exp.util.SyntaxUtil;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.util.LorrorixConditionUtil;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class IfElseSyntax extends LorrorixSyntax{

    private String type = "if";

    @Resource
    private SyntaxUtil syntaxUtil;

    @Resource
    private LorrorixConditionUtil lorrorixConditionUtil;

    @Resource
    private LorrorixSyntaxTreeManager lorrorixSyntaxTreeManager;

    @Override
    public boolean check(SyntaxContent content) {
        // 以 if( 开头，但不是 else if(
        String str = content.getCurrentDataStr();
        if(StringUtil.isBlank(str)){
            return false;
        }
        // Text ending in "else if(" also ends in "if(", so the second test keeps an else-if from
        // starting a new node; it becomes a branch of the current one instead.
        if(content.checkLastHandle("if(") && !content.checkLastHandle("else if(")){
            return true;
        }
        return false;
    }

    @Override
    public void parse(SyntaxContent content) {

        JSONObject currentObject = content.getCurrentObject();
        JSONArray ifArray = currentObject.getJSONArray("v");

        // Popping before the branch tests lets a closing brace bring the depth back to zero, so a
        // following "else{" or "else if(...){" is seen as a new branch of the same node.
        if(aConditionEnd(content)) {
            content.popIfStack();
        }

        if(content.getIfStack().size() == 0 && content.checkLastHandle("){")){
            // 判断到了if
            String currentStr = content.outCurrentData();
            int indexIfElse = currentStr.indexOf("if(");
            if(indexIfElse != -1){
                // Skips the three characters of "if(" and drops the trailing "){": "else if(a>1){"
                // has "if(" at index 5, giving substring(8, 11) = "a>1".
                String condition = currentStr.substring(indexIfElse + 3,currentStr.length() - 2);
                JSONObject ifObj = new JSONObject();
                ifObj.put("c",condition);
                ifArray.add(ifObj);
            }
            content.setStatus("inIf");
            content.addIfStack();
        }else if(content.getIfStack().size() == 0 && content.checkLastHandle("else{")){
            // 判断到了else
            content.outCurrentData();
            JSONObject ifObj = new JSONObject();
            ifObj.put("c","else");
            ifArray.add(ifObj);
            content.setStatus("inIf");
            content.addIfStack();
        }else if("inIf".equals(content.getStatus())){
            // 在if体中
            doInIf(content);
        }
    }

    private boolean aConditionEnd(SyntaxContent content) {
        // 判断条件体以 ;} 或 }} 结束

        if(!content.checkLastHandle(";}") && !content.checkLastHandle("}}")){
            return false;
        }
        return true;
    }

    @Override
    public void handle(SyntaxExp exp) throws BizException {
        JSONArray value = (JSONArray)exp.getData("v");
        ProcessContent content = exp.getContent();
        // Branches are tried in source order and break stops after one body runs, so an "else"
        // entry runs only when every earlier condition failed; with no match and no else, nothing
        // runs.
        for(int i = 0;i < value.size();i++){
            JSONObject aObj = value.getJSONObject(i);
            String condition = aObj.getString("c");
            if("else".equals(condition)){
                JSONArray array = aObj.getJSONArray("v");
                lorrorixSyntaxTreeManager.handleSyntaxTree(exp,array);
                break;
            }
            if(lorrorixConditionUtil.isExpHappened(content,condition)){
                JSONArray array = aObj.getJSONArray("v");
                lorrorixSyntaxTreeManager.handleSyntaxTree(exp,array);
                break;
            }
        }
    }

    @Override
    public void init(SyntaxContent content) {
        JSONObject obj = new JSONObject();
        obj.put("t",type);
        JSONArray ifArray = new JSONArray();
        obj.put("v",ifArray);
        content.addCurrentObject(obj);
        content.setInIf(true);
    }

    public void doInIf(SyntaxContent content) {

        // if嵌套层数
        int size = content.getIfStack().size();

        // While a nested if is being buffered, its own "){" and "else{" push the stack too, so
        // that the depth returns to 1 only when the nested if closes.
        if(content.isInRecursion()){

            // 内层if块入栈
            if(content.checkLastHandle("){") || content.checkLastHandle("else{")){
                content.addIfStack();
            }

            // 判断递归结束
            if(size == 1 && isFinishRecursion(content)){
                // 是最里层，递归算语法树
                String outStr = content.outCurrentData();
                JSONArray treeArray = lorrorixSyntaxTreeManager.getSyntaxTree(outStr);
                if(treeArray.size() == 1) {
                    JSONObject obj = treeArray.getJSONObject(0);
                    putCurrentObject(content, obj);
                }
                content.setRecursionNum(-1);
            }
        }else {
            // 判断递归开始
            if(size == 1 && check(content)){
                content.setRecursionNum();
            }else if(content.getNowChar() == ';'){
                JSONObject obj = syntaxUtil.getObject(content);
                putCurrentObject(content,obj);
            }
        }

        // 最外层if结束了
        if(size == 0 && isFinishRecursion(content)){
            content.setInIf(false);
            content.outCurrentData();
        }
    }

    /**
     * Statements always go into the last branch in "v", the one most recently opened by parse; its
     * "v" list is created on first use, and a null object is ignored.
     */
    private void putCurrentObject(SyntaxContent content,JSONObject obj) {
        if(obj == null){
            return;
        }
        JSONObject currentObject = content.getCurrentObject();
        JSONArray ifArray = currentObject.getJSONArray("v");
        JSONObject ifObj = ifArray.getJSONObject(ifArray.size() - 1);
        JSONArray thisArray = ifObj.getJSONArray("v");
        if(thisArray == null){
            thisArray = new JSONArray();
            ifObj.put("v",thisArray);
        }
        thisArray.add(obj);
    }

    /**
     * Decides whether an if statement is fully closed: its body must have ended and no else branch
     * may follow.
     */
    private boolean isFinishRecursion(SyntaxContent content) {
        // 1 先判断句子结束
        if(!aConditionEnd(content)){
            return false;
        }
        // 2 还有else if
        String afterHandle = content.getAfterHandle(8);
        // Nothing following means no else branch can continue this if.
        if(StringUtil.isBlank(afterHandle)){
            return true;
        }
        if(afterHandle.length() == 8) {
            String first = afterHandle.substring(0,5);
            String first2 = afterHandle.substring(0,8);
            if("else{".equals(first)){
                return false;
            }
            if("else if(".equals(first2)){
                return false;
            }
        }
        return true;
    }

    @Override
    public String getName() {
        return type;
    }
}
