/*
 * Static wrappers that log a debug line naming the wrapped call and its type signature, then
 * construct and return a new object.
 */
package com.ironsource;

import com.safedk.android.utils.Logger;

public class SafeIronSource\u0130ronsourceBridge {
    public static h7.a.a com_ironsource_h7$a$a_jsonObjectInit(h7.a parent) {
        Logger.d("IronSourceVideo|SafeDK: Partial-Video> Lcom/ironsource/SafeIronSource\u0130ronsourceBridge;->com_ironsource_h7$a$a_jsonObjectInit(Lcom/ironsource/h7$a;)Lcom/ironsource/h7$a$a;");
        // The parent is passed unchanged to the nested constructor.
        return new h7.a.a(parent);
    }

    public static rf.b com_ironsource_rf$b_jsonObjectInit(boolean flag) {
        Logger.d("IronSourceVideo|SafeDK: Partial-Video> Lcom/ironsource/SafeIronSource\u0130ronsourceBridge;->com_ironsource_rf$b_jsonObjectInit(Z)Lcom/ironsource/rf$b;");
        // The flag is forwarded as given.
        return new rf.b(flag);
    }
}
