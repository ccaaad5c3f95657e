// Stand-in for the Kingdee Cosmic platform (not the platform's code): entity metadata read from metadata/<entity>.json.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    /**
     * Fields come from a bundled JSON file here, none when it is missing, not the platform's
     * deployed metadata.
     */
    public static MainEntityType getDataEntityType(String entityName) {
        Map<String, String> fields = new LinkedHashMap<>();
        try (InputStream in = MetadataServiceHelper.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in != null) {
                fields = JSON.parseObject(in, StandardCharsets.UTF_8, new TypeReference<LinkedHashMap<String, String>>() {
                }.getType());
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + entityName, e);
        }
        return new MainEntityType(entityName, fields);
    }
}
