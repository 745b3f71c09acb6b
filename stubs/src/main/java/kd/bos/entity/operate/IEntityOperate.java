// Stand-in for the host platform's entity operation (kd.bos).
package kd.bos.entity.operate;

public interface IEntityOperate {
    void setCancelRefresh(boolean cancelRefresh);

    boolean isCancelRefresh();
}
