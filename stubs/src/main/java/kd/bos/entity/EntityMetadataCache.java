/* Stand-in for the platform's metadata cache: reads metadata/<entity>.json from the class path. */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = all().get(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + entity);
        }
        return type;
    }

    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> loaded = new LinkedHashMap<>();
            try {
                Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File file : files == null ? new File[0] : files) {
                        String entity = file.getName().substring(0, file.getName().length() - 5);
                        try (InputStream in = file.toURI().toURL().openStream()) {
                            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                            loaded.put(entity, new MainEntityType(entity, JSON.parseObject(text)));
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            types = loaded;
        }
        return types;
    }

    public static Collection<MainEntityType> allTypes() {
        return all().values();
    }
}
