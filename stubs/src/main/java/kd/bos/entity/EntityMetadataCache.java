// Stand-in for the host platform's metadata cache (kd.bos): entity types read from metadata/<number>.json.
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.form(number).entityType();
    }
}
