/*
 * Runs the tax-file collaboration job through Jobs.run against a fixed data set and checks its
 * output lines and the rows left in Store. Each run call loads i4-colla.json first and then runs
 * the given colla commands in order, so later commands in one call see what earlier ones saved.
 */
package kd.sit.itc.formplugin.web.basedata.cloudcollaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.sit.itc.formplugin.web.Jobs;
import standin.Store;

/** A collaboration rule makes a person's tax file from payroll data and relates it to the salary file. */
class CloudCollaTaxFileTest {
    /**
     * Tests append a number to this prefix, and the trailing space keeps the rule path and that
     * number as separate words of the command.
     */
    private static final String RULE = "colla src/test/resources/data/i4-colla-rule.json ";

    private static List<String> run(String... lines) {
        return Jobs.run("data src/test/resources/data/i4-colla.json", lines);
    }

    @Test
    void aTaxFileIsMadeAndRelatedToTheAuditedSalaryFileOfThePosition() {
        List<String> out = run(RULE + "11");
        assertTrue(out.contains("store save itc_taxfile 2147483648"));
        assertTrue(out.contains("result itc_taxfile [{\"dataId\":2147483648,\"entityNumber\":\"itc_taxfile\",\"number\":\"E001\"}]"));
        assertTrue(out.contains("exeResult {\"itcTaxFileBoId\":2147483648}"));
        assertEquals(71L, Store.get().rows("hsas_salarytaxfilerel").get(0).getLong("salaryfile.id"));
        assertEquals("张三", Store.get().find("itc_taxfile", 2147483648L).getString("name"));
    }

    @Test
    void theSalaryFileMadeEarlierInTheBatchIsTheOneRelated() {
        run("colla src/test/resources/data/i4-colla-batch.json 14");
        assertEquals(76L, Store.get().rows("hsas_salarytaxfilerel").get(0).getLong("salaryfile.id"));
    }

    @Test
    void noDataSeveralSalaryFilesAnExistingFileAFailedRelationAndNoLicenceEndAsErrorsOrWarnings() {
        // The five commands share one call, so the repeated 11 runs against the file and relation
        // saved by the first. The final counts of one relation and two tax files reflect all five
        // commands together.
        List<String> out = run(RULE + "13", RULE + "12", RULE + "11", RULE + "11", RULE + "14");
        // Reading the line right after the echoed command ties each error to the command that
        // raised it.
        assertEquals("error: 个税协作插件中没有任何可以协作的个税档案数据。", out.get(out.indexOf("> " + RULE + "13") + 1));
        assertTrue(out.contains("warn: 同一管理属地下，李四(E002)存在多个人员薪资档案，请手工关联人员个税档案。"));
        assertTrue(out.contains("warn: 人员已有个税档案E001，不再新建。"));
        assertTrue(out.contains("warn: 薪资档案SF001已关联该个税档案。"));
        assertEquals("error: 许可数量不足：需要1个，可用0个。", out.get(out.indexOf("> " + RULE + "14") + 1), "a file taxed in China needs a licence");
        assertEquals(1, Store.get().rows("hsas_salarytaxfilerel").size());
        assertEquals(2, Store.get().rows("itc_taxfile").size());
    }
}
