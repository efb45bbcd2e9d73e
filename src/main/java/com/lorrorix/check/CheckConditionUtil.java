/*
 * Builds a boolean expression string and a comma-joined list of field names from an ordered JSON
 * array of condition entries. Each entry is one of three kinds: an opening bracket (isLeft), a
 * closing bracket (isRight), or a field test made of fieldName, symbol and an optional fieldValue.
 * Entries are read strictly in order. The and/or word that joins an entry to what came before it
 * is taken from the previous entry's condition and turned into && or || by connector.
 */
package com.lorrorix.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class CheckConditionUtil {
    /**
     * 返回组装好的逻辑校验表达式和待校验的列表
     * @param checkConditionArray
     * @return
     */
    public static JSONObject checkConditionPackage(JSONArray checkConditionArray){
        StringBuilder checkConditionSb = new StringBuilder();
        StringBuilder checkNameSb = new StringBuilder();
        // Holds the previous entry's condition. It stays null for the first entry, so nothing is
        // ever put in front of index 0.
        String conditionStr = null;
        for (int index = 0; index < checkConditionArray.size(); index++) {
            JSONObject checkConditionJson = checkConditionArray.getJSONObject(index);
            String fieldName = checkConditionJson.getString("fieldName");
            String fieldValue = checkConditionJson.getString("fieldValue");
            String symbol = checkConditionJson.getString("symbol");
            // Look back one entry, because the connector written before this entry comes from the
            // entry before it. For example, a condition of or on entry 0 puts || in front of entry
            // 1.
            if(index>0){
                JSONObject upCheckConditionJson = checkConditionArray.getJSONObject(index-1);
                conditionStr = upCheckConditionJson.getString("condition");
            }
            Boolean isLeft = checkConditionJson.getBoolean("isLeft");
            if(isLeft==null){
                isLeft = false;
            }
            // An opening bracket writes the connector itself, so the join lands outside the
            // bracket, as in a > 1 && ( ... A closing bracket writes no connector.
            if(isLeft){ //左括号
                if(index>0){
                    checkConditionSb.append(connector(conditionStr));
                }
                checkConditionSb.append("(");
            }else{
                Boolean isRight = checkConditionJson.getBoolean("isRight");
                if(isRight==null){
                    isRight = false;
                }
                if(isRight){  //右边括号
                    checkConditionSb.append(") ");
                }else{
                    // An entry with no name and no bracket flag writes nothing. The comma and the
                    // connector are added for every named entry past index 0, whether or not
                    // anything was written before it.
                    if(fieldName!=null && !fieldName.isEmpty()){
                        if(index>0){
                            checkNameSb.append(",");
                            checkConditionSb.append(connector(conditionStr));
                        }
                        checkNameSb.append(fieldName);
                        checkConditionSb.append(fieldName).append(" ");
                        checkConditionSb.append(symbol).append(" ");
                        if(fieldValue!=null){
                            checkConditionSb.append(fieldValue).append(" ");
                        }
                    }
                }
            }

        }
        JSONObject jsonObject  = new JSONObject();
        // Trimming drops the trailing space that each appended token leaves. For entries a > 1
        // (condition and) and b == 2, the result is checkCondition "a > 1 && b == 2" and checkName
        // "a,b".
        jsonObject.put("checkCondition",checkConditionSb.toString().trim());
        jsonObject.put("checkName",checkNameSb.toString().trim());
        return jsonObject;
    }

    /**
     * Matches and or or in any case; any other or a missing condition gives an empty connector.
     */
    private static String connector(String conditionStr) {
        String connector= "";
        if(StringUtils.equalsIgnoreCase(conditionStr,"and")){
            connector = "&& ";
        }else if(StringUtils.equalsIgnoreCase(conditionStr,"or")){
            connector = "|| ";
        }
        return connector;
    }

}
