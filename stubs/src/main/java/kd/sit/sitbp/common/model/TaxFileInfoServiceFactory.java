// Stand-in for the SIT base platform's tax file services (kd.sit.sitbp): the key information of a tax file's
// sub-information pages and the opening of the tax file container.
package kd.sit.sitbp.common.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;

public final class TaxFileInfoServiceFactory {
    private TaxFileInfoServiceFactory() {
    }

    public static TaxFileInfoService byEntityNumber(String entityNumber) {
        throw new UnsupportedOperationException("stand-in: TaxFileInfoServiceFactory.byEntityNumber");
    }

    public static Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus) {
        throw new UnsupportedOperationException("stand-in: TaxFileInfoServiceFactory.loadTaxFileKeyInfo");
    }

    public static void decorateFormShowParameter(FormShowParameter parameter, DynamicObject taxFile, Map<String, Object> keyInfo) {
        throw new UnsupportedOperationException("stand-in: TaxFileInfoServiceFactory.decorateFormShowParameter");
    }

    public static void openTaxFile(DynamicObject taxFile, DataEditStatusEnum editStatus, IFormView view, long referOldFileId) {
        throw new UnsupportedOperationException("stand-in: TaxFileInfoServiceFactory.openTaxFile");
    }
}
