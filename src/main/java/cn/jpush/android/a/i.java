/*
 * Runs on its own thread to process one task of type h for one message id. If l.a rejects the
 * task's URL it reports code 996 through ServiceInterface and stops. When task.ac_2.i is false it
 * reports the constructor's code and hands owner and task to h.access$2400 straight away.
 * Otherwise it takes content from n.a with retries, checks it with d.a, passes a path built from
 * the message id to m.a, and only when that returns true records the path in task.ac_2.n before
 * the same report and hand-off. Each later failure reports 1014 and returns without the hand-off.
 */
package cn.jpush.android.a;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

final class i extends Thread {
    /**
     * Filled once by the static block; strs[0] is put before the stored path and strs[1] is put
     * after the message id when task.f() is true.
     */
    private static final String[] strs;
    final h owner;
    /**
     * task supplies the URL, message id and flags read in run; owner and task both go to
     * h.access$2400 on success.
     */
    final h task;
    final Context context;
    /**
     * Reported for the message id only on the success paths, in place of the fixed codes 996 and
     * 1014.
     */
    final int code;

    static {
        // Decode the XOR-obfuscated string table
        String[] table = new String[2];
        String[] encoded = {"", ""};
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 56;
                        break;
                    case 1:
                        key = 96;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 98;
                        break;
                }
                // Each char is XORed with one of five keys chosen by its position modulo 5.
                chars[k] = (char) (key ^ chars[k]);
            }
            table[n] = new String(chars).intern();
        }
        strs = table;
    }

    i(h owner, h task, Context context, int code) {
        this.owner = owner;
        this.task = task;
        this.context = context;
        this.code = code;
    }

    @Override
    public final void run() {
        String url = task.ac_2.j;
        // Same value as task.c, which the early 996 report reads directly.
        String messageId = task.c;
        if (!l.a(url)) {
            ServiceInterface.a(task.c, 996, context);
        } else {
            if (task.ac_2.i) {
                String content = null;
                boolean downloaded = false;
                // Up to four download attempts
                for (int attempt = 0; attempt < 4; attempt++) {
                    content = cn.jpush.android.c.n.a(url, 5, 5000L);
                    // Stops at the first result for which the one-argument n.a returns false; if
                    // n.a returns true for all four, downloaded stays false and the task fails.
                    if (!cn.jpush.android.c.n.a(content)) {
                        downloaded = true;
                        break;
                    }
                }
                if (!downloaded) {
                    ServiceInterface.a(messageId, 1014, context);
                    // A second report with code 1021 carries the value of c.a.b(context, url) as
                    // an extra argument.
                    ServiceInterface.a(messageId, 1021, cn.jpush.android.c.a.b(context, url), context);
                    cn.jpush.android.c.r.b();
                    return;
                }
                String baseUrl = url.substring(0, url.lastIndexOf("") + 1);
                if (!d.a(task.ac_2.k, context, baseUrl, messageId, task.f())) {
                    cn.jpush.android.c.r.b();
                    ServiceInterface.a(messageId, 1014, context);
                    return;
                }
                String path;
                // task.f() picks the k.b or k.a prefix and decides whether strs[1] is appended;
                // the same flag was passed to d.a above.
                if (task.f()) {
                    path = cn.jpush.android.c.k.b(context, messageId) + messageId + strs[1];
                } else {
                    path = cn.jpush.android.c.k.a(context, messageId) + messageId;
                }
                if (cn.jpush.android.c.m.a(path, content, context)) {
                    // Set before the report and hand-off, so task carries the stored location from
                    // then on.
                    task.ac_2.n = new StringBuilder(strs[0]).append(path).toString();
                    ServiceInterface.a(messageId, code, context);
                    h.access$2400(owner, task, context);
                    return;
                }
                ServiceInterface.a(messageId, 1014, context);
                return;
            }
            ServiceInterface.a(messageId, code, context);
            h.access$2400(owner, task, context);
        }
    }
}
