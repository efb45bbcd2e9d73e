/*
 * Parses "key={a=1,b=4};" blocks into nodes {"t":"map","k":key,"v":[entries]} and executes them.
 * init takes the key from the buffered text and pushes the object stack for the opening brace.
 * parse then cuts an entry at each ',' and at the closing "};", and turns each one into a tree
 * with syntaxUtil.getSyntaxTree. A nested "={" starts recursion: the inner text is buffered until
 * content.isFinishRecursion and parsed as a whole by lorrorixSyntaxTreeManager. handle runs the
 * entries with the map key pushed on exp.
 */
package com.lorrorix.lowcode.exp.syntax;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.exp.domain.SyntaxContent;
import com.lorrorix.lowcode.exp.domain.SyntaxExp;
import com.lorrorix.lowcode.exp.manager.LorrorixSyntaxTreeManager;
import com.lorrorix.lowcode.exp.manager.SyntaxValueManager;
import com.lorrorix.lowcode.exp.util.SyntaxUtil;

import java.util.HashMap;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class MapSyntax extends LorrorixSyntax{

    private String type = "map";

    @Resource
    private LorrorixSyntaxTreeManager lorrorixSyntaxTreeManager;

    @Resource
    private SyntaxValueManager syntaxValueManager;

    @Resource
    private SyntaxUtil syntaxUtil;

    @Override
    public boolean check(SyntaxContent content) {

        // 规则为 key = {
        String str = content.getCurrentDataStr();
        if(StringUtil.isBlank(str)){
            return false;
        }
        // Any buffered text ending in "={" matches, so parse reuses this test to detect a nested
        // map.
        if(content.checkLastHandle("={")){
            return true;
        }
        return false;
    }

    @Override
    public void init(SyntaxContent content) {
        // key以上的内容计入key
        String str = content.outCurrentData();
        // Text shorter than "={" leaves no key, so no node is created and the in-object flag stays
        // unset. Example: "user={" gives key "user".
        if(str.length() < 2){
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("t",type);
        String key = str.substring(0,str.length() - 2);
        obj.put("k",key);
        JSONArray value = new JSONArray();
        obj.put("v",value);
        content.addCurrentObject(obj);
        content.setInObject(true);
        // {属于另一个栈，跟obj同级
        content.addObjectStack();
    }

    @Override
    public void parse(SyntaxContent content) {
        // 规则 结束
        // {a = 1,b = 4}

        if(content.isInRecursion()){
            // 算递归内的语法树
            // 判断递归结束

            // 1 内层对象的括号出入栈
            if(content.checkLastHandle("={")){
                content.addObjectStack();
            }
            if(content.checkLastHandle("}")){
                content.popObjectStack();
            }

            if(content.isFinishRecursion()){
                // 是最里层，递归算语法树
                String str = content.outCurrentData();
                // The buffered block gets a terminating ';' when it lacks one: "b={c=1}" becomes
                // "b={c=1};" before it is parsed.
                String end = str.substring(str.length() - 1);
                if(!end.equals(";")){
                    str = str + ";";
                }
                JSONArray treeArray = lorrorixSyntaxTreeManager.getSyntaxTree(str);
                JSONObject obj = content.getCurrentObject();
                JSONArray value = obj.getJSONArray("v");
                if(value == null){
                    value = new JSONArray();
                    obj.put("v",value);
                }
                // addAll puts the nested tree's nodes in as direct entries of this map, not as one
                // wrapped element.
                value.addAll(treeArray);
                content.setRecursionNum(-1);
            }
        }else {
            // 判断递归开始
            if(check(content)){
                content.setRecursionNum();
                // Pushes for the nested "={" just seen, alongside starting the recursion.
                content.addObjectStack();
            }else if(content.getNowChar() == ','){
                // 算值
                String str = content.outCurrentData();
                putAObject(content,str);
            }else if(content.checkLastHandle("};")){
                // 栏位取完，算最后一个值
                String str = content.outCurrentData();
                if(str.indexOf("=") != -1){
                    // Drops the trailing "};": "b=4};" becomes "b=4". A buffer with no '=', such
                    // as a bare "};" after a nested map, adds no entry.
                    String strObj = str.substring(0,str.length() - 2);
                    putAObject(content,strObj);
                }
                content.popObjectStack();
            }
        }
    }

    @Override
    public void handle(SyntaxExp exp) throws BizException {
        String key = exp.getKey();
        JSONArray array = (JSONArray)exp.getData("v");
        if(array != null && array.size() > 0){
            // The key sits on exp's stack only while the entries run and is popped right after.
            exp.push(key);
            lorrorixSyntaxTreeManager.handleSyntaxTree(exp,array);
            exp.pop();
        }else {
            // A map with no entries stores an empty HashMap, so the key still gets a value.
            syntaxValueManager.doPutValue(exp,new HashMap());
        }
    }

    /**
     * Removes one trailing comma ("a=1," becomes "a=1"), then adds the parsed entry to the current
     * node's "v". Blank text skips the trim but is still passed to getSyntaxTree.
     */
    private void putAObject(SyntaxContent content,String str) {
        if(StringUtil.isNotBlank(str)){
            String end = str.substring(str.length() - 1);
            if(",".equals(end)){
                str = str.substring(0,str.length() - 1);
            }
        }
        // 算值
        JSONObject jsonObject = syntaxUtil.getSyntaxTree(str);
        JSONObject obj = content.getCurrentObject();
        JSONArray value = obj.getJSONArray("v");
        value.add(jsonObject);
    }

    @Override
    public String getName() {
        return type;
    }
}
