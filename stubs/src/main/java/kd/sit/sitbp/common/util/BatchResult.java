// Stand-in for the SIT base platform's batch result (kd.sit.sitbp): the succeeded data and the failed items
// (with message and status) of a batch, plus an overall success flag, status and message.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.enums.ResultStatusEnum;

public class BatchResult<T> extends BaseResult<List<T>> {
    private static final long serialVersionUID = 1L;
    private List<T> successResult;
    private List<ResultItem<T>> failResult = new ArrayList<>();
    private int status;

    /** A result with the given flag whose success data starts as the given list. */
    public BatchResult(boolean success, List<T> successResult) {
        super(success, null, null);
        this.successResult = successResult == null ? new ArrayList<>() : successResult;
        this.status = success ? ResultStatusEnum.INFO.getCode() : ResultStatusEnum.ERROR.getCode();
    }

    @Override
    public List<T> getData() {
        return successResult;
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    /** A copy of the success data, safe to iterate while items move to failed. */
    public synchronized List<T> successResult() {
        return new ArrayList<>(successResult);
    }

    public List<?> getFailResult() {
        List<T> list = new ArrayList<>(failResult.size());
        for (ResultItem<T> item : failResult) {
            list.add(item.getData());
        }
        return list;
    }

    public List<ResultItem<T>> getFailResultOriginal() {
        return failResult;
    }

    public synchronized BatchResult<T> addSuccessResult(List<T> data) {
        if (data != null) {
            successResult.addAll(data);
        }
        return this;
    }

    public synchronized BatchResult<T> addFailItem(T data, String message) {
        return addFailItem(data, message, ResultStatusEnum.ERROR.getCode());
    }

    public synchronized BatchResult<T> addFailItem(T data, String message, int status) {
        failResult.add(new ResultItem<>(data, message, status));
        return this;
    }

    public synchronized void successItemToFail(T data, String message) {
        if (successResult.remove(data)) {
            addFailItem(data, message);
        }
    }

    /** Failed data grouped by item status, in order of first appearance. */
    public Map<Integer, List<T>> failDataGroupByStatus() {
        Map<Integer, List<T>> map = new LinkedHashMap<>();
        for (ResultItem<T> item : failResult) {
            map.computeIfAbsent(item.getStatus(), k -> new ArrayList<>()).add(item.getData());
        }
        return map;
    }

    /** Merges another batch's data into this one; a failed batch makes this one fail with its message. */
    public synchronized void merge(BatchResult<T> other) {
        if (other == null) {
            return;
        }
        successResult.addAll(other.successResult);
        failResult.addAll(other.failResult);
        if (!other.isSuccess()) {
            success = false;
            status = Math.max(status, other.status);
            if (other.getMessage() != null) {
                message = message == null ? other.getMessage() : message + " ; " + other.getMessage();
            }
        }
    }

    public int getStatus() {
        return status;
    }

    public BatchResult<T> ofStatus(int status) {
        this.status = status;
        return this;
    }

    public BatchResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    /** Whether the caller may go on: a success, or a failure below error level (a warning). */
    public boolean isContinue() {
        return success || status < ResultStatusEnum.ERROR.getCode();
    }
}
