// Stand-in for the host platform's client proxy of a view (kd.bos): each action is printed as an effect.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;
import standin.Effects;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String action, Object param) {
        if ("download".equals(action)) {
            view.download(String.valueOf(param));
        } else {
            Effects.line("action " + action + " " + JSON.toJSONString(param));
        }
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        Effects.line("invoke " + key + "." + method + JSON.toJSONString(args));
    }
}
