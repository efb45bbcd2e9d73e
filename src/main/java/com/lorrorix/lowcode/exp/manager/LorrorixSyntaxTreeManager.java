/*
 * Turns expression text into a cached syntax tree and executes it against a ProcessContent.
 * doSyntaxCode builds a cache key from the content and a per-content call counter. It reparses
 * only when that slot is empty or holds different source text, then passes the tree to handle.
 * handle walks the top-level nodes, and each node's "t" type picks a LorrorixSyntax that writes
 * into a shared SyntaxExp. formatResultManager then formats the SyntaxExp's mapping result.
 */
package com.lorrorix.lowcode.exp.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.exp.domain.SyntaxContent;
import com.lorrorix.lowcode.exp.domain.SyntaxExp;
import com.lorrorix.lowcode.exp.syntax.LorrorixSyntax;
import com.lorrorix.lowcode.exp.util.SpecialSymbolsUtil;
import com.lorrorix.lowcode.manager.FormatResultManager;
import com.lorrorix.lowcode.util.CacheRamUtil;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.impl.logic.ScoreMatchProcess;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LorrorixSyntaxTreeManager extends LorrorixSyntaxTreeUtil {
    protected Logger log = LoggerFactory.getLogger(ScoreMatchProcess.class);

    @Resource
    private FormatResultManager formatResultManager;
    @Resource
    private CacheRamUtil cacheRamUtil;

    /**
     * 获取语法树
     **/
    public JSONArray getSyntaxTree(String exp) {
        // Characters are fed one at a time into a single SyntaxContent, which accumulates state
        // across the whole scan; the active syntax parses every character and content.getResult()
        // holds the finished node array.
        SyntaxContent content = new SyntaxContent();
        content.setExpression(exp);
        LorrorixSyntax lorrorixSyntax = null;
        try {
            for (int i = 0; i < exp.length(); i++) {
                char s = exp.charAt(i);
                content.addHandleData(s);
                content.setIndex(i);
                // A new syntax is chosen only outside an if, an object or the inCalAppend status,
                // so multi-character constructs stay with the syntax that started them.
                if (needInit(content)) {

                    lorrorixSyntax = initLorrorixExp(content);
                }
                lorrorixSyntax.parse(content);
            }
        } catch (BizException e) {
            // Rethrown as is so its own result code is kept; any other failure becomes a
            // CONF_ERROR.
            throw e;
        } catch (Throwable e) {
            // A parse failure fails the whole expression, so no partial tree is cached or run.
            log.error("[LorrorixSyntaxTreeManager.getSyntaxTree]_exception,exp:{}", exp, e);
            throw new BizException(ResultCode.CONF_ERROR, "syntax_conf_error", e);
        }
        return content.getResult();
    }

    public SyntaxExp handle(ProcessContent content, JSONObject syntaxTreeObj) throws BizException {
        SyntaxExp syntaxExp = new SyntaxExp();

        // The "th" flag comes from getSyntaxTreeObj, and it makes the value managers snapshot the
        // mapping result into _thisHandle before each value.
        Object th = syntaxTreeObj.get("th");
        if (th != null) {
            syntaxExp.setHasThisHandle(true);
        }
        JSONArray syntaxTree = syntaxTreeObj.getJSONArray("syntaxTree");

        syntaxExp.setContent(content);
        handleSyntaxTree(syntaxExp, syntaxTree);

        return syntaxExp;
    }

    public void handleSyntaxTree(SyntaxExp syntaxExp, JSONArray syntaxTree) throws BizException {
        if (syntaxTree == null) {
            return;
        }


        for (int i = 0; i < syntaxTree.size(); i++) {
            JSONObject obj = syntaxTree.getJSONObject(i);
            if (obj != null) {
                String type = obj.getString("t");
                // Null entries are skipped. setSyntaxTree points the shared SyntaxExp at the
                // current node, so the handler must run after it and reads that node, not an
                // earlier one.
                LorrorixSyntax syntaxUtil = lorrorixSyntaxUtil.getSyntax(type);
                //处理表达式信息

                syntaxExp.setSyntaxTree(obj);
                syntaxUtil.handle(syntaxExp);
            }
        }
    }

    //<editor-fold desc="解析代码">

    /**
     * 解析语句,并执行
     **/
    public JSONObject doSyntaxCode(ProcessContent content, String exp) throws BizException {
        // 获取缓存key
        String key = getAndInitKey(content);
        // The slot is per call position within one content, so the second expression run on a
        // content never reuses the first one's tree.
        JSONObject syntaxTreeObj = (JSONObject) cacheRamUtil.getCache(key);

        if (needUpdate(syntaxTreeObj, exp)) {
            String newExp = SpecialSymbolsUtil.specialSymbolHandle(exp);
            syntaxTreeObj = getSyntaxTreeObj(newExp);
            // The raw text is stored, not the escaped newExp, because needUpdate compares it
            // against the raw exp of the next call.
            syntaxTreeObj.put("exp", exp);
            cacheRamUtil.setCache(key, syntaxTreeObj, 1);
        }

        return handleSyntaxTree(content, syntaxTreeObj);
    }

    /**
     * The counter defaults to 1 and is incremented before use, so calls on one content give
     * suffixes _2, _3 and so on. For example, project 7 and code abc give t_7abc_2 on the first
     * call.
     */
    private String getAndInitKey(ProcessContent content) {
        Integer index = (Integer)content.getTempContent("_handleIndex");
        if(index == null){
            index  = 1;
        }
        index++;
        content.putTempContent("_handleIndex" ,index);
        StringBuilder sb = new StringBuilder("t_" + content.getProjectId());
        sb.append(content.getCode())
                .append("_")
                .append(index);
        return sb.toString();
    }

    public JSONObject handleSyntaxTree(ProcessContent content, JSONObject syntaxTreeObj) throws BizException {
        SyntaxExp syntaxExp = handle(content, syntaxTreeObj);
        //进行json格式化
        return formatResultManager.formatJson(content, syntaxExp.getMappingResult());
    }

    /**
     * This returns true (reparse) when nothing is cached or the cached source text differs, and
     * false only on an exact string match.
     */
    public Boolean needUpdate(JSONObject syntaxTreeObj, String exp) {
        if (syntaxTreeObj == null) {
            return true;
        }

        String oldExp = syntaxTreeObj.getString("exp");
        if (exp.equals(oldExp)) {

            return false;
        }

        return true;
    }

    public JSONObject getSyntaxTreeObj(String exp) {
        JSONObject syntaxTreeObj = new JSONObject();

        // This checks the escaped text, and any occurrence of _thisHandle sets the flag.
        if (exp.indexOf("_thisHandle") != -1) {
            syntaxTreeObj.put("th", true);
        }

        JSONArray syntaxTree = getSyntaxTree(exp);
        syntaxTreeObj.put("syntaxTree", syntaxTree);

        return syntaxTreeObj;
    }
    //</editor-fold>

}
