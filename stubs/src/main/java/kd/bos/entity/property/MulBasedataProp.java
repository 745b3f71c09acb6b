// Stand-in for the host platform's multi-basedata property (kd.bos): a collection of rows with
// fbasedataid (the referenced row) and fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private final BasedataProp refBaseProp = new BasedataProp();

    public MulBasedataProp() {
        propertyType = DynamicObjectCollection.class;
    }

    public void init(String name, String baseEntityId) {
        this.name = name;
        refBaseProp.setName("fbasedataid");
        refBaseProp.setBaseEntityId(baseEntityId);
        DynamicObjectType itemType = new DynamicObjectType(name);
        LongProp id = new LongProp();
        id.setName("id");
        itemType.addProperty(id);
        itemType.addProperty(refBaseProp);
        setItemType(itemType);
    }

    public BasedataProp getRefBaseProp() {
        return refBaseProp;
    }

    public String getBaseEntityId() {
        return refBaseProp.getBaseEntityId();
    }
}
