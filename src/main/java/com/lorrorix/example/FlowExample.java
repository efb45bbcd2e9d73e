/*
 * Command-line driver that builds a Spring context whose flow data source reads modules from a
 * folder. It runs one module with a request read from an optional file and prints fields of the
 * resulting ProcessContent as pretty JSON. createContext and run are public so other callers can
 * reuse them. Create the context first, then call run, which fills a fresh ProcessContent and
 * hands it to the ProcessChain bean.
 */
package com.lorrorix.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.util.ErrorTraceUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 调用方示例：以目录中的模块运行一个流程
 * <p>
 * Usage: {@code FlowExample <module folder> <module code> [request json file]}. It prints the
 * response, the request, the interrupt level, the error traces and the debug and warn results as JSON.
 */
public class FlowExample {

    public static void main(String[] args) throws Exception {
        // At least two arguments are required: the folder and the module code.
        Path folder = Paths.get(args[0]);
        // Without a third argument the request is an empty object rather than null.
        JSONObject request = new JSONObject();
        if (args.length > 2) {
            // The file is decoded as UTF-8 and must contain a JSON object.
            request = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        }
        // try-with-resources closes the context, destroying its beans, after the result is
        // printed.
        try (AnnotationConfigApplicationContext context = createContext(folder)) {
            ProcessContent content = run(context, args[1], request);
            // true keeps insertion order, so the keys print in the order they are put below.
            JSONObject result = new JSONObject(true);
            result.put("response", content.getResponse());
            result.put("request", content.getRequest());
            result.put("interruptLevel", content.getInterruptLevel());
            result.put("errorTraces", ErrorTraceUtil.getErrorTraces(content));
            // Debug and warn can be unset; their results are printed only when present and as null
            // otherwise.
            result.put("debug", content.getDebug() == null ? null : content.getDebug().getResult());
            result.put("warn", content.getWarn() == null ? null : content.getWarn().getResult());
            // WriteMapNullValue keeps null entries in the output. DisableCircularReferenceDetect
            // prints repeated objects in full instead of as $ref markers.
            System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    /**
     * 创建Spring上下文：扫描com.lorrorix，并以目录数据源作为流程数据源
     *
     * @param folder 模块目录
     * @param beans  调用方自己的其他组件
     */
    public static AnnotationConfigApplicationContext createContext(Path folder, Class<?>... beans) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registered before the scan and refresh, so the ProcessDataSource bean exists when the
        // scanned components are created. Its supplier builds a source over the given folder.
        context.registerBean(ProcessDataSource.class, () -> new FolderProcessDataSource(folder));
        if (beans.length > 0) {
            // Extra component classes are registered only when given, and before the scan.
            context.register(beans);
        }
        context.scan("com.lorrorix");
        // refresh must come last because it creates the singletons from everything registered and
        // scanned. This kind of context cannot be refreshed a second time.
        context.refresh();
        return context;
    }

    /**
     * 执行模块流程
     *
     * @param context Spring上下文
     * @param code    模块编码
     * @param request 请求参数
     * @return 执行后的流程上下文
     */
    public static ProcessContent run(ApplicationContext context, String code, Map<String, Object> request) {
        // A fresh content for each call keeps runs from sharing request or response data.
        ProcessContent content = new ProcessContent();
        content.setCode(code);
        content.setRequest(request);
        // getBean by type requires exactly one ProcessChain bean in the context.
        context.getBean(ProcessChain.class).execute(content);
        return content;
    }
}
