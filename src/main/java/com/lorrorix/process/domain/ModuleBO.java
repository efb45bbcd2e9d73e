package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class ModuleBO implements java.io.Serializable {
    public ModuleBO() {
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public Long getId() {
        throw new UnsupportedOperationException();
    }

    public JSONObject getMock() {
        throw new UnsupportedOperationException();
    }

    public Integer getModuleType() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public String getPath() {
        throw new UnsupportedOperationException();
    }

    public Long getProjectId() {
        throw new UnsupportedOperationException();
    }

    public String getRequestMode() {
        throw new UnsupportedOperationException();
    }

    public <Step> List getSteps() {
        throw new UnsupportedOperationException();
    }

    public String getSystemVersion() {
        throw new UnsupportedOperationException();
    }

    public void setSteps(List<Step> p0) {
        throw new UnsupportedOperationException();
    }

    public void setSystemVersion(String p0) {
        throw new UnsupportedOperationException();
    }
}
