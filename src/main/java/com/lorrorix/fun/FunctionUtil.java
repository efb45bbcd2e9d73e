/*
 * Registers every IFunction bean from the Spring context in a static name map and evaluates text
 * expressions of the form name(args) against it. Beans that are also ICustomFunction are stored
 * under a prefixed key and grouped by type into a JSON catalog for a front-end picker. An
 * expression is split by parseFunAndParm, and its arguments are resolved one by one in getAParm as
 * quoted literals, numbers or variables. They are then packed with the process state into a
 * FunctionContent and run by function. The static maps are filled only by afterPropertiesSet, so
 * static lookups such as getFunction find nothing before this bean is initialised.
 */
package com.lorrorix.fun;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.NumberUtils;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.fun.domain.FunctionContent;
import com.lorrorix.fun.util.SymbolUtil;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.var.manager.VarManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class FunctionUtil implements InitializingBean, ApplicationContextAware {

    private Logger log = LoggerFactory.getLogger(FunctionUtil.class);
    /**
     * Keeps custom functions apart from built-in ones, so a custom function and a built-in
     * function may share a name and getFunction prefers the custom one.
     */
    private static final String CUSTOM_FUN_PREFIX = "CUSTOM-";

    private ApplicationContext context;

    /**
     * Static, so every instance and every static caller share one registry. A later
     * afterPropertiesSet adds to it and overwrites equal keys.
     */
    private static Map<String, IFunction> funMap = new HashMap<>();
    private static Map<String, JSONArray> customFunctionCatalog = new HashMap<>();

    @Resource
    private VarManager varManager;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Reads context, which Spring sets through setApplicationContext before this callback
        // runs.
        Map<String, IFunction> handleMap = context.getBeansOfType(IFunction.class);
        Map<String, List<ICustomFunction>> customFunTypeMap = new HashMap<>();
        for (IFunction fun : handleMap.values()) {
            String funName = fun.getName();
            // 自定义函数前增加标识
            if(fun instanceof ICustomFunction){
                putToCustomFunTypeMap(customFunTypeMap, (ICustomFunction)fun);
                funName = CUSTOM_FUN_PREFIX + funName;
            }
            funMap.put(funName, fun);
        }
        assembleCustomFunctionList(customFunTypeMap);
    }

    //视图开发-自定义函数
    private void assembleCustomFunctionList(Map<String, List<ICustomFunction>> customFunTypeMap){
        JSONArray typeArray = new JSONArray();
        for(String typeName : customFunTypeMap.keySet()){
            // Group and function ids are String hash codes, so a function's value is the type
            // hash, a hyphen, then the name hash.
            Integer type = typeName.hashCode();
            JSONObject typeJson = new JSONObject();
            typeJson.put("value", type);
            typeJson.put("label", typeName);
            List<ICustomFunction> typeFunctionList = customFunTypeMap.get(typeName);
            JSONArray functionArray = new JSONArray();
            for(ICustomFunction functionDO: typeFunctionList){
                JSONObject functionJson = new JSONObject();
                functionJson.put("value", type + "-" + functionDO.getName().hashCode());
                functionJson.put("label", functionDO.getTitle());
                functionJson.put("code", functionDO.getName());
                functionJson.put("example", functionDO.getExample());
                functionJson.put("description", functionDO.getDesc());
                // jsCode and jsExample prefix the name and the example with _fun. for use in
                // script text.
                functionJson.put("jsCode", "_fun." + functionDO.getName());
                functionJson.put("jsExample", "_fun." + functionDO.getExample());
                functionArray.add(functionJson);
            }
            typeJson.put("children", functionArray);
            typeArray.add(typeJson);
        }
        // The whole catalog lives under one key and is replaced each time it is built.
        customFunctionCatalog.put("customFunctionList", typeArray);
    }

    public Map<String, List<ICustomFunction>> putToCustomFunTypeMap(Map<String, List<ICustomFunction>> customFunTypeMap
            , ICustomFunction fun){
        // Groups by getType(). It creates the list the first time a type is seen and returns the
        // same map it was given.
        List<ICustomFunction> customFunctionList = customFunTypeMap.get(fun.getType());
        if(customFunctionList==null){
            customFunctionList = new ArrayList<>();
        }
        customFunctionList.add(fun);
        customFunTypeMap.put(fun.getType(), customFunctionList);
        return customFunTypeMap;
    }

    public static Map<String, JSONArray> getCustomFunctionCatalog() {
        return customFunctionCatalog;
    }

    public static IFunction getFunction(String functionName) {
        // 先找自定义函数，如果找不到再找原始函数
        IFunction iCustomFunction = funMap.get(CUSTOM_FUN_PREFIX + functionName);
        if (iCustomFunction != null) {
            return iCustomFunction;
        }
        return funMap.get(functionName);
    }

    /**
     * 函数表达式处理
     *
     * @param content       全局变量 处理步骤
     * @param mappingContent 映射步骤 挂在content下,此步骤内自动插入_thisHandle令牌,代表当前映射中被赋值的字段
     * @param expression    下形式的表达式：functionName(parm)
     * @return
     */
    public Object functionExpression(ProcessContent content, MappingContent mappingContent, String expression)
            throws BizException {

        // Returns null when expression is not name(...) shaped or the name part is blank, so
        // callers must handle a null result.
        Pair<String, String> parm = parseFunAndParm(expression);

        if (parm == null || StringUtil.isBlank(parm.getLeft())) {
            return null;
        }

        String pam = parm.getRight();
        List<Object> parms = getParmInFun(pam, content, mappingContent);

        FunctionContent funContent = new FunctionContent();
        funContent.setRequest(content.getRequest());
        funContent.setResponse(content.getResponse());
        funContent.setStep(content.getStep());
        funContent.setTemp(content.getTemp());
        // _thisHandle is put into temp after the process temp is set, so functions can read the
        // field being assigned. mappingContent must not be null here.
        funContent.addTemp("_thisHandle", mappingContent.getMappingResult());
        funContent.setParameters(parms);
        funContent.setTraceId(content.getTraceId());

        return function(parm.getLeft(), funContent);
    }

    /**
     * 获取参数列表
     *
     * @param parm
     * @param content
     * @return
     */
    private List<Object> getParmInFun(String parm, ProcessContent content, MappingContent mappingContent) {
        List<Object> parmList = new ArrayList<>();
        parm = SymbolUtil.yhHandle(parm);
        // Split on plain commas; commas that reach here as SymbolUtil.TJ stay inside one argument
        // and are turned back into commas in getAParm. Empty brackets give no parameters.
        String[] pams = parm.isEmpty() ? new String[0] : parm.split(",");
        for (int i = 0; i < pams.length; i++) {
            Object aParm = getAParm(content, mappingContent, pams[i]);
            parmList.add(aParm);
        }
        return parmList;
    }

    /**
     * 获取单个参数
     * 如果是数字，则返回格式化后的数字
     * 如果是变量，则返回变量指向的值
     * 如果以单引号或双引号包裹，则返回去掉单引号后的值
     * 禁止：禁止使用另一种引号去包裹待结束的参数，比如"'ab'"，不要用双引号包裹单引号
     * @param content
     * @param aPam
     * @return
     */
    private Object getAParm(ProcessContent content, MappingContent mappingContent, String aPam) {
        if (aPam != null) {
            aPam = aPam.trim();
        }
        Object value = null;
        if (isDefaultValue(aPam)) {
            // Quoted or blank argument: every single quote character in it is removed, not only
            // the outer ones. A blank argument stays as the empty string left by trim.
            value = aPam.replaceAll("'", "");
        } else if (NumberUtils.isNumericType(aPam)) {
            // Numbers return at once, skipping the marker restoration and the _thisHandle check
            // below.
            return NumberUtils.formatNum(new BigDecimal(aPam));
        } else {
            // Any other text is treated as a variable: VarManager substitutes its placeholders and
            // the result is looked up in content.
            aPam = varManager.varsReplace(content, aPam);
            value = content.getValue(aPam);
        }
        // Markers that stand for commas and quotes are turned back into those characters. The
        // second replace works on value, so both substitutions are kept when both markers occur.
        if (value instanceof String) {
            String str = (String) value;
            if (str.indexOf(SymbolUtil.TJ) != -1) {
                value = str.replace(SymbolUtil.TJ, ",");
            }
            if (str.indexOf(SymbolUtil.DYH) != -1) {
                value = ((String) value).replace(SymbolUtil.DYH, "'");
            }
        }

         // 自定义处理输入参数_thisHandle
         if ("_thisHandle".equals(aPam)) {
             value = mappingContent.getMappingResult();
         }
        return value;
    }

    /**
     * 执行单个公共函数
     *
     * @param functionName
     * @param functionContent
     * @return
     * @throws BizException
     */
    public Object function(String functionName, FunctionContent functionContent) throws BizException {

        // A null name returns the content's parameter unchanged, with no lookup.
        if (functionName == null) {
            return functionContent.getParameter();
        }

        IFunction function = getFunction(functionName);
        // An unknown name is logged with the step's name and title when a step is present, then
        // raised as function_not_define carrying the name.
        if (function == null) {

            String stepName = "";
            String stepTitle = "";
            if (functionContent != null && functionContent.getStep() != null) {
                stepName = functionContent.getStep().getName();
                stepTitle = functionContent.getStep().getTitle();
            }
            log.error("[FunctionUtil.function]_exception,functionName:{},stepName:{},stepTitle:{},msg:{}"
                    , functionName, stepName, stepTitle, "函数不存在");
            BizException e = new BizException(ResultCode.SYSTEM_ERROR, "function_not_define");
            e.putDefaultParam(functionName);
            throw e;
        }

        try {
            return function.doFunction(functionContent);
        } catch (Throwable e) {
            // A RuntimeException whose cause is a BizException is unwrapped, so the caller sees
            // the original business error. Any other throwable is logged and wrapped in a new
            // BizException.
            if (e instanceof RuntimeException && (e.getCause() instanceof BizException)) {
                throw (BizException) e.getCause();
            }
            log.error("[FunctionUtil.function]_exception,functionName:{}", functionName, e);
            throw new BizException(e);
        }
    }

    /**
     * 使用正则将fun(parm)拆分
     *
     * @param expression
     * @return
     */
    public static Pair<String, String> parseFunAndParm(String expression) {

        if (!isFunExp(expression)) {
            return null;
        }

        // The regex runs on the escaped form, so the returned name and arguments are also in
        // escaped form.
        expression = SymbolUtil.escape(expression);
        Pair<String, String> funAndParm = null;
        // The first group is greedy, so with nested brackets the split falls at the last ZKH match
        // that still has a YKH after it. Everything after that goes to the second group.
        String msg = "(.*)" + SymbolUtil.ZKH + "(.*)" + SymbolUtil.YKH;
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(expression);
        if (!matcher.find()) {
            return funAndParm;
        }
        if (matcher.groupCount() != 2) {
            return funAndParm;
        }
        return Pair.of(matcher.group(1), matcher.group(2));
    }

    /**
     * 提取表达式中的参数
     *
     * @param expression
     * @return
     */
    public String getParmFromExp(String expression) {
        Pair<String, String> funAndParm = parseFunAndParm(expression);
        if (funAndParm == null) {
            // Text that is not a function expression is returned unchanged, so a plain variable
            // name passes straight through.
            return expression;
        }
        return funAndParm.getValue();
    }

    /**
     * 判断字符串是否为函数表达式 注意：此判断不是严格的判断，是根据类似于fun(parm)的规则判定的
     *
     * @param exp
     * @return
     */
    public static boolean isFunExp(String exp) {

        if (StringUtil.isBlank(exp)) {
            return false;
        }
        String firstStr = exp.substring(0, 1);
        String endStr = exp.substring(exp.length() - 1);
        // Only three checks: a ( somewhere, a final ), and no leading (. So
        // timeForShow(receiveTime) passes, (a) fails, and a + (b) also passes.
        if (exp.indexOf("(") != -1 && ")".equals(endStr) && !"(".equals(firstStr)) {
            return true;
        }
        return false;
    }

    /**
     * 判断字符串是否合类似于'11'或者"className"、"com.lorrorix.process.PfObjectListDO"
     *
     * @param value
     * @return
     */
    public static boolean isDefaultValue(String value) {

        // A blank string counts as a default value, so an empty argument is treated as a literal.
        if (StringUtil.isBlank(value)) {
            return true;
        }

        // Only the first and last characters are compared, so a lone " counts as quoted because it
        // is both the first and the last character.
        String first = value.substring(0, 1);
        String end = value.substring(value.length() - 1);

        if (StrSplit.Y.equals(first) && StrSplit.Y.equals(end)) {
            return true;
        }

        if ("\"".equals(first) && "\"".equals(end)) {
            return true;
        }

        return false;
    }

    /**
     * 校验函数参数个数
     *
     * @param parameters
     * @param size
     * @return
     */
    public static boolean checkParameter(List<Object> parameters, int size) {
        // Only the first size entries must exist and be non-null; extra entries are ignored. For
        // [1, null, 3], size 1 passes and size 2 fails, and size 0 passes for any non-null list.
        if (parameters == null || parameters.size() < size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (parameters.get(i) == null) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkParameter(FunctionContent content, int size) {
        return checkParameter(content.getParameters(), size);
    }

    /**
     * Returns the live static map, so changes made through it affect every lookup.
     */
    public static Map<String, IFunction> getFunMap() {
        return funMap;
    }

    /**
     * Prints the isFunExp result and the name and argument split for a sample expression.
     */
    public static void main(String[] args) {
        String exp = "timeForShow(receiveTime)";
        Boolean result = isFunExp(exp);
        Pair<String, String> pair = parseFunAndParm(exp);
        System.out.print(result + "," + pair.getLeft() + "," + pair.getRight());
    }

}
