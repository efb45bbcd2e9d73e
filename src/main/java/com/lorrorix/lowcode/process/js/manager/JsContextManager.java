package com.lorrorix.lowcode.process.js.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public class JsContextManager {
    public static ScriptEngine getScriptEngine() {
        throw new UnsupportedOperationException();
    }

    public CompiledScript getCompiledScript(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public ProcessContent getContent() {
        throw new UnsupportedOperationException();
    }

    public ScriptContext getScriptContext(Map<String,Object> p0, Map<String,Object> p1, ProcessContent p2, Bindings p3) {
        throw new UnsupportedOperationException();
    }

    public ScriptContext getScriptContextForAutoCreat(Map<String,Object> p0, Map<String,Object> p1, Bindings p2) {
        throw new UnsupportedOperationException();
    }

    public ScriptContext getScriptContextV2(Map<String,Object> p0, Map<String,Object> p1, ProcessContent p2, Bindings p3) {
        throw new UnsupportedOperationException();
    }

    public void putContent(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }

    public void putScriptContent(ScriptContext p0) {
        throw new UnsupportedOperationException();
    }
}
