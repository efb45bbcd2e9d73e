/*
 * Exercises the expression language, conditions, mappings and functions against one Spring
 * context, built once from the flow definitions under src/test/resources/flows with the Twice,
 * Join and Greet functions passed in. The helpers parse a fresh copy of the same fixed request on
 * every call. The code helper runs a code block through LorrorixCodeManager and returns the
 * variables it assigns. The condition helper evaluates one expression against a new
 * ProcessContent. Flow tests go through FlowExample.run and read the resulting request or
 * response. The shared context is created before the first test and closed after the last.
 */
package com.lorrorix.lowcode.exp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.example.FlowExample;
import com.lorrorix.fun.FunctionUtil;
import com.lorrorix.fun.ICustomFunction;
import com.lorrorix.fun.IFunction;
import com.lorrorix.fun.domain.FunctionContent;
import com.lorrorix.lowcode.exp.domain.LorrorixExp;
import com.lorrorix.lowcode.exp.manager.LorrorixCodeManager;
import com.lorrorix.lowcode.exp.manager.ValueManager;
import com.lorrorix.lowcode.exp.util.StrsUtil;
import com.lorrorix.lowcode.manager.MappingValueManager;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.util.LorrorixConditionUtil;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The expression language, conditions and the function library of project 3, through the
 * managers the engine calls and through flows run as the example joins them.
 */
class ExpressionTest {

    /**
     * This is the fixed request every helper starts from. empty holds the empty text and missing
     * is deliberately absent, which the is empty, is blank and is null conditions rely on.
     */
    private static final String REQUEST = "{\"x\":5,\"flag\":\"1\",\"name\":\"bob\",\"age\":20,\"city\":\"Oslo\","
            + "\"phone\":\"13800138000\",\"mail\":\"bob@example.com\",\"empty\":\"\",\"user\":{\"name\":\"bob\",\"age\":20}}";

    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void createContext() {
        // The three classes given here are the functions that the expressions call as twice, join
        // and greet.
        context = (ConfigurableApplicationContext) FlowExample.createContext(Paths.get("src/test/resources/flows"),
                Twice.class, Join.class, Greet.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    private static JSONObject request() {
        // It is parsed anew on each call, so a test that edits its copy, as the minor runs do with
        // age, leaves every other test's request unchanged.
        return JSON.parseObject(REQUEST);
    }

    private static Map<String, Object> code(String code) {
        // The result holds the variables the code assigns, in assignment order, as the JSON string
        // comparisons below depend on.
        return context.getBean(LorrorixCodeManager.class).analysis2LorrorixExp(request(), code);
    }

    private static boolean condition(String expression) {
        // The content is bare, with only the request set, because evaluating a condition needs no
        // step, module or debug state.
        ProcessContent content = new ProcessContent();
        content.setRequest(request());
        return context.getBean(LorrorixConditionUtil.class).isHappened(expression, content);
    }

    @Test
    void codeBlockRunsAndFormats() {
        String code = "a = x + 1;\n"
                + "if(flag == '1'){ c = \"yes\"; } else if(flag == '2'){ c = \"two\"; } else { c = \"no\"; }\n"
                + "d = flag == '2' ? \"two\" : \"other\";\n"
                + "m = {\n  k1 = greet(name),\n  sub = {s1 = a, s2 = \"t-1; ok\"}\n};\n"
                + "n = \"${name}!\";\n"
                + "r = twice(cal('x*2'));\n"
                + "j = join(1, \"it's\", twice(2), 'a,b');\n";
        // Traced with x = 5 and flag = '1': a is 6 and c takes the first branch. The ternary
        // compares flag with '2', so d gets other. twice(cal('x*2')) doubles 10 to 20, and
        // twice(2) inside join gives 4. Commas and semicolons inside quotes stay part of their
        // strings.
        assertEquals("{\"a\":6,\"c\":\"yes\",\"d\":\"other\",\"m\":{\"k1\":\"hi bob\",\"sub\":{\"s1\":6,\"s2\":\"t-1; ok\"}},"
                + "\"n\":\"bob!\",\"r\":20,\"j\":\"1-it's-4-a,b\"}", JSON.toJSONString(code(code)));

        LorrorixCodeManager manager = context.getBean(LorrorixCodeManager.class);
        // Formatting removes the spaces around operators, puts each if and else branch on its own
        // line, and indents nested blocks and maps with tabs.
        assertEquals("a = x+1;\nif(flag == '1'){\n\tc = \"yes\";\n}\nelse if(flag == '2'){\n\tc = \"two\";\n}\nelse{\n\tc = \"no\";\n}\n"
                        + "d = flag=='2'?\"two\":\"other\";\nm = {\n\tk1 = greet(name),\n\tsub = {\n\t\ts1 = a,\n\t\ts2 = \"t-1; ok\"\n\t}\n};\n"
                        + "n = \"${name}!\";\nr = twice(cal('x*2'));\nj = join(1,\"it's\",twice(2),'a,b');\n",
                manager.formatLorrorixExp(code).getString("formatExpression"));
        // An unclosed bracket is reported in the msg field instead of being thrown. The message
        // names the bracket and the text it follows.
        assertEquals("存在没有闭合的（ 在 a=f(1,2 之后", manager.formatLorrorixExp("a=f(1,2;").getString("msg"));
    }

    @Test
    void arithmeticFollowsPrecedenceAndKeepsText() {
        // Worked numbers: 2+3*4-1 is 13. 7/2 keeps the fraction as 3.5. -(5-8) is 3, and 3 % 4 is
        // 3. 10/4*2 runs left to right and gives 5. A quoted date stays text and is not
        // subtracted.
        assertEquals("{\"a\":13,\"b\":3.5,\"c\":3,\"e\":5,\"t\":\"n5\",\"u\":\"2020-01-01\"}", JSON.toJSONString(code(
                "a = 2 + 3 * 4 - 1;\nb = 7 / 2;\nc = -(x - 8) % 4;\ne = 10 / 4 * 2;\nt = 'n' + x;\nu = '2020-01-01';\n")));
    }

    @Test
    void conditionsAsStepsUseThem() {
        // Each expression here must hold for age 20, name bob and flag '1'. They cover
        // comparisons, a single = used as equality, the text operators, the null, empty and blank
        // checks, the phone, email and object checks, grouping, and a function call.
        String[] holds = {"age >= 20", "age <= 20", "age > 19 && age < 21", "age == 20 || name == 'x'",
                "name != 'ann'", "name = 'bob'", "name contains 'o'", "name notContains 'z'", "name startsWith 'b'",
                "name endsWith 'b'", "name indexOf 'ob'", "missing is null", "name is not null", "empty is empty",
                "name is not empty", "missing is blank", "name is not blank", "phone is phone", "mail is email",
                "user is object", "(age > 30 || name == 'bob') && flag == '1'", "twice(age) == 40"};
        String[] fails = {"age > 20", "name == 'ann'", "name contains 'z'", "name is null", "name is phone",
                "phone is email", "(age > 30 || name == 'ann') && flag == '1'", "twice(age) == 20"};
        // The failing expressions are joined rather than asserted one by one, so a broken run
        // lists every offender instead of stopping at the first.
        assertEquals("", Arrays.stream(holds).filter(e -> !condition(e)).collect(Collectors.joining(" | ")));
        assertEquals("", Arrays.stream(fails).filter(ExpressionTest::condition).collect(Collectors.joining(" | ")));

        // For an adult the exp_condition flow sets group and lorrorix_break_flag. With age 12 the
        // other branch runs and the flag stays unset.
        ProcessContent content = FlowExample.run(context, "exp_condition", request());
        assertEquals("adult", content.getRequest().get("group"));
        assertEquals(true, content.getRequest().get("lorrorix_break_flag"));
        JSONObject minor = request();
        minor.put("age", 12);
        content = FlowExample.run(context, "exp_condition", minor);
        assertEquals("other", content.getRequest().get("group"));
        assertEquals(null, content.getRequest().get("lorrorix_break_flag"));
    }

    @Test
    void groupOpeningRightAfterABracketIsDropped() {
        // An inner group that opens straight after an outer bracket must give the same result as
        // the expression without the extra bracket.
        assertEquals(true, condition("((age == 20) && name == 'bob')"));
        assertEquals(false, condition("((age == 20) && name == 'ann')"));
        assertEquals(true, condition("(age == 1 || (name == 'bob' && flag == '1'))"));
    }

    @Test
    void functionCalledByName() {
        FunctionUtil functionUtil = context.getBean(FunctionUtil.class);
        FunctionContent functionContent = new FunctionContent();
        // twice reads a single parameter, so 21 gives 42.
        functionContent.setParameters(Arrays.asList(21));
        assertEquals(42, functionUtil.function("twice", functionContent));

        ProcessContent content = new ProcessContent();
        content.setRequest(request());
        // The quoted 'a,b' stays one parameter, while name and x are read from the request.
        assertEquals("a,b-bob-5", functionUtil.functionExpression(content, new MappingContent(), "join('a,b',name,x)"));
        assertEquals("hi bob", functionUtil.functionExpression(content, new MappingContent(), "greet(name)"));

        BizException e = assertThrows(BizException.class, () -> functionUtil.function("nope", new FunctionContent()));
        // An unknown name fails with function_not_define followed by the name.
        assertEquals("function_not_define:nope", e.getMessage());

        JSONArray catalog = FunctionUtil.getCustomFunctionCatalog().get("customFunctionList");
        JSONObject type = catalog.stream().map(t -> (JSONObject) t).filter(t -> "text".equals(t.getString("label")))
                .findFirst().get();
        // Catalog types are keyed by the hashCode of their label. Each entry is keyed by the type
        // hash and the function-code hash joined with a hyphen.
        assertEquals("text".hashCode(), type.get("value"));
        JSONObject greet = type.getJSONArray("children").getJSONObject(0);
        assertEquals(JSON.parseObject("{\"value\":\"" + "text".hashCode() + "-" + "greet".hashCode() + "\",\"label\":\"Greeting\","
                + "\"code\":\"greet\",\"example\":\"greet(name)\",\"description\":\"Says hi\",\"jsCode\":\"_fun.greet\","
                + "\"jsExample\":\"_fun.greet(name)\"}"), greet);
    }

    @Test
    void mappingInAFlowStep() {
        ProcessContent content = FlowExample.run(context, "exp_mapping", request());
        // The flow's mapping step writes out into the response, mixing numbers, quoted text,
        // request values and function results, including a nested object.
        assertEquals(JSON.parseObject("{\"num\":7,\"text\":\"a,b\",\"who\":\"bob\",\"double\":40,\"hello\":\"hi bob\","
                + "\"addr\":{\"city\":\"Oslo\",\"tag\":\"x,y-bob\"}}"), JSON.toJSON(content.getResponse().get("out")));
    }

    @Test
    void mappingKeyVariablesResolvedForObjectValuesToo() {
        ProcessContent content = new ProcessContent();
        content.setRequest(request());
        // Variables in keys are replaced at every depth, so both k_${x} with a text value and
        // obj_${x} with an object value become _5 keys.
        JSONObject mapped = context.getBean(MappingValueManager.class).mappingValue(content,
                JSON.parseObject("{\"k_${x}\":\"'flat'\",\"obj_${x}\":{\"a\":\"'nested'\"}}"));
        assertEquals(JSON.parseObject("{\"k_5\":\"flat\",\"obj_5\":{\"a\":\"nested\"}}"), mapped);
    }

    @Test
    void andBindsTighterThanOrWithoutBrackets() {
        // Without brackets, && groups before ||. This line is (false && true) || true, which is
        // true.
        assertEquals(true, condition("age > 30 && flag == '1' || name == 'bob'"));
        assertEquals(true, condition("name == 'bob' || age > 30 && flag == '1'"));
        assertEquals(true, condition("age == 20 && flag == '1' || name == 'ann'"));
        // Here the expression is (false && true) || false, so both sides fail.
        assertEquals(false, condition("age > 30 && flag == '1' || name == 'ann'"));
    }

    @Test
    void conditionListLeftBracketWithoutCondition() {
        // A left bracket that stands in the condition list with no condition of its own must still
        // let the branches pick adult or other by age.
        ProcessContent content = FlowExample.run(context, "exp_condition_bare_bracket", request());
        assertEquals("adult", content.getRequest().get("group"));
        JSONObject minor = request();
        minor.put("age", 12);
        content = FlowExample.run(context, "exp_condition_bare_bracket", minor);
        assertEquals("other", content.getRequest().get("group"));
    }

    @Test
    void codeThatCannotBeParsedFails() {
        // A ternary that is not assigned to anything cannot be parsed, and it fails with sub code
        // syntax_conf_error.
        BizException e = assertThrows(BizException.class, () -> code("x > 1 ? 1 : 2;"));
        assertEquals("syntax_conf_error", e.getSubCode());
    }

    @Test
    void emptyMapLeavesTheEnclosingMapOpen() {
        // The empty inner map has to close on its own braces, so that k still belongs to m.
        assertEquals("{\"m\":{\"e\":{},\"k\":1}}", JSON.toJSONString(code("m = {e = {}, k = 1};")));
    }

    @Test
    void ternaryValuesMayHoldColons() {
        // The colons inside the quoted times are not taken as the ternary separator.
        assertEquals("{\"a\":\"10:30\",\"b\":\"11:45\"}", JSON.toJSONString(
                code("a = flag == '1' ? '10:30' : '11:45';\nb = flag == '2' ? '10:30' : '11:45';\n")));
    }

    @Test
    void numberTextIsAValueNotAVariable() {
        // 2.5 and 3000000000, the second beyond int range, are read as numbers and not as variable
        // names.
        assertEquals("{\"c\":2.5,\"t\":3000000000}", JSON.toJSONString(
                code("c = flag == '1' ? 2.5 : 1;\nt = flag == '1' ? 3000000000 : 0;\n")));

        ProcessContent content = new ProcessContent();
        content.setRequest(request());
        // A lone number text evaluates to itself as a string, and a mapping keeps it as the string
        // 2.5.
        assertEquals("2.5", context.getBean("valueManager", ValueManager.class)
                .doCalValue(content, new MappingContent(), "2.5"));
        assertEquals(JSON.parseObject("{\"rate\":\"2.5\"}"), context.getBean(MappingValueManager.class)
                .mappingValue(content, JSON.parseObject("{\"rate\":\"2.5\"}")));
    }

    @Test
    void formatKeepsComparisonsAndQuotedText() {
        // >= and != stay whole, and the = inside the quoted 'k=v' is not treated as an assignment.
        assertEquals("a = x>=1?1:2;\nb = x!=1?'k=v':'n';\n", context.getBean(LorrorixCodeManager.class)
                .formatLorrorixExp("a = x >= 1 ? 1 : 2;\nb = x != 1 ? 'k=v' : 'n';\n").getString("formatExpression"));
    }

    @Test
    void bracketsOfALorrorixExp() {
        LorrorixExp exp = new LorrorixExp();
        exp.addBracketAfter("}else{");
        assertEquals("}else{", exp.popBracketAfter());

        exp.setSplitType("");
        exp.addBracketStack("{");
        // With { on the bracket stack and an empty split type, the text before the closing }
        // becomes the value. The remainder, starting at }, is kept as the bracket tail.
        assertEquals(true, exp.appendWhenBracket("a=1;}b=2;"));
        assertEquals("a=1;", exp.getValue());
        assertEquals("}b=2;", exp.getBracketAfterStr());
    }

    @Test
    void quotedSpansOfAnExpression() {
        // Each quoted span carries the indexes of its quotes. 'x' runs from 2 to 4 and 'yz' from 6
        // to 9, where end is the closing quote.
        assertEquals("[{\"end\":4,\"start\":2,\"value\":\"x\"},{\"end\":9,\"start\":6,\"value\":\"yz\"}]",
                JSON.toJSONString(new StrsUtil().findStrs("a='x'+'yz'", "'")));
    }

    /**
     * Doubles a number, repeats a text.
     */
    static class Twice implements IFunction {
        @Override
        public String getName() {
            return "twice";
        }

        @Override
        public Object doFunction(FunctionContent content) {
            Object value = content.getParameter();
            // A number is cut to int before doubling, so 2.5 gives 4. Any other value is
            // concatenated with itself, so a gives aa.
            return value instanceof Number ? ((Number) value).intValue() * 2 : value + "" + value;
        }
    }

    /**
     * Joins its parameters with "-".
     */
    static class Join implements IFunction {
        @Override
        public String getName() {
            return "join";
        }

        @Override
        public Object doFunction(FunctionContent content) {
            // Each parameter goes through String.valueOf, so numbers and text join alike: 1, it's,
            // 4 and a,b give 1-it's-4-a,b.
            return content.getParameters().stream().map(String::valueOf).collect(Collectors.joining("-"));
        }
    }

    /**
     * As an ICustomFunction, Greet supplies a type, title, example and description, and
     * functionCalledByName finds these in the custom function catalog.
     */
    static class Greet implements ICustomFunction {
        @Override
        public String getName() {
            return "greet";
        }

        @Override
        public Object doFunction(FunctionContent content) {
            return "hi " + content.getParameter();
        }

        @Override
        public String getType() {
            // This type is the catalog label that functionCalledByName looks up.
            return "text";
        }

        @Override
        public String getTitle() {
            return "Greeting";
        }

        @Override
        public String getExample() {
            return "greet(name)";
        }

        @Override
        public String getDesc() {
            return "Says hi";
        }
    }

    @Test
    void mappingKeepsArraysWithTheirObjectElements() {
        ProcessContent content = new ProcessContent();
        content.setRequest(request());
        JSONObject mapped = context.getBean(MappingValueManager.class).mappingValue(content,
                JSON.parseObject("{\"tags\":[\"'t'\",\"x\",3],\"rows\":[{\"n\":\"name\"}]}"));
        // Array elements are mapped one by one: quoted text stays text, x is read from the
        // request, the number 3 passes through, and object elements are mapped like maps.
        assertEquals(JSON.parseObject("{\"tags\":[\"t\",5,3],\"rows\":[{\"n\":\"bob\"}]}"), mapped);
    }

    @Test
    void mappingRunTwiceGivesTheSameResult() {
        ProcessContent content = new ProcessContent();
        content.setRequest(request());
        MappingValueManager manager = context.getBean(MappingValueManager.class);
        JSONObject conf = JSON.parseObject("{\"o\":{\"p\":{\"k_${x}\":\"'v'\"}},\"rows\":[{\"k_${x}\":\"'w'\"}]}");
        JSONObject expected = JSON.parseObject("{\"o\":{\"p\":{\"k_5\":\"v\"}},\"rows\":[{\"k_5\":\"w\"}]}");

        // Calling twice with the same conf object checks that the first mapping leaves the ${x}
        // keys in conf for the second.
        assertEquals(expected, manager.mappingValue(content, conf));
        assertEquals(expected, manager.mappingValue(content, conf));
    }
}
