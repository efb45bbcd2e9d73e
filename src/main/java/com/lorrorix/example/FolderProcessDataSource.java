/*
 * Serves the flow engine from JSON files in one folder. A module code, or a code plus version,
 * maps to a file name; the file is read as UTF-8 with field order kept and turned into a ModuleBO.
 * Project conf files are returned as raw JSON. A missing file gives null rather than an error,
 * while an unreadable one throws UncheckedIOException. Module lookups ignore projectId, so modules
 * of every project share the folder. Every other lookup throws UnsupportedOperationException.
 */
package com.lorrorix.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ModuleBO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * 从目录中的JSON文件读取模块的数据源
 * <p>
 * {@code <code>.json} holds one module: {@code steps}, and optionally {@code name}, {@code projectId},
 * {@code mock}, {@code interrupt} and {@code requestMode}; {@code <code>@<version>.json} is a pinned
 * version of it; {@code project-<projectId>.json} is the project conf. Lookups the engine's flows
 * never make are not supported.
 */
public class FolderProcessDataSource extends ProcessDataSource {

    /**
     * Every file name is resolved against this folder.
     */
    private final Path folder;

    public FolderProcessDataSource(Path folder) {
        this.folder = folder;
    }

    @Override
    public ModuleBO getDataSource(String code, Long projectId) throws BizException {
        // Code order gives order.json whatever the projectId is.
        return readModule(code, code + ".json");
    }

    @Override
    public ModuleBO getModuleByVersion(String code, Long projectId, String moduleVersion) throws BizException {
        return readModule(code, code + "@" + moduleVersion + ".json");
    }

    @Override
    public JSONObject getProjectConf(Long projectId) throws BizException {
        // The id is joined into the name as text, so a null projectId looks for project-null.json.
        return read("project-" + projectId + ".json");
    }

    private ModuleBO readModule(String code, String fileName) throws BizException {
        JSONObject conf = read(fileName);
        // null tells the caller there is no such module instead of throwing.
        if (conf == null) {
            return null;
        }
        ModuleBO moduleBO = new ModuleBO();
        // The code comes from the lookup, not from the file; readModule never reads a code field.
        moduleBO.setCode(code);
        moduleBO.setName(conf.getString("name"));
        // A file without a projectId key gets 0.
        moduleBO.setProjectId(conf.containsKey("projectId") ? conf.getLong("projectId") : 0L);
        // mock, name and requestMode stay null when their keys are absent.
        moduleBO.setMock(conf.getJSONObject("mock"));
        moduleBO.setRequestMode(conf.getString("requestMode"));
        // interrupt is set only when the object is present, otherwise the ModuleBO keeps its own
        // value. formatInterrupt and formatSteps come from the superclass.
        if (conf.getJSONObject("interrupt") != null) {
            moduleBO.setInterrupt(formatInterrupt(conf.getJSONObject("interrupt")));
        }
        // formatSteps receives the whole conf, not just its steps array.
        moduleBO.setSteps(formatSteps(conf));
        return moduleBO;
    }

    private JSONObject read(String fileName) {
        Path file = folder.resolve(fileName);
        // Checking first turns a missing file into null instead of a NoSuchFileException.
        if (!Files.exists(file)) {
            return null;
        }
        try {
            // OrderedField keeps keys in file order, so the steps and other objects iterate as
            // written.
            return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            // Read errors surface as an unchecked exception rather than a BizException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public JSONArray getProjectAllModule(Long projectId) {
        // Project-wide listings are not served from a folder; a flow that calls this or any later
        // lookup fails with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONArray getAllProjectConf() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ModuleBO getModuleById(Long moduleId, Long projectId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject getDataModelByLogicCode(Long projectId, String logicCode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, Object>> getLogicAttrByLogicId(Long projectId, Long logicId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject getLogicBehaviorRelById(Long projectId, Long relId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject getLogicBehaviorById(Long projectId, Long relId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, Object>> getBehaviorParamsByBehaviorId(Long behaviorId, Integer paramClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Long getModuleIdByImplLogicCode(Long projectId, String code) {
        throw new UnsupportedOperationException();
    }
}
