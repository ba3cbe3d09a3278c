/*
 * Starts one VIEW-mode AuditSendTask for each usable audit URL, taken either from a raw array or
 * from a Promo's px_audit. Each public method wraps its worker and logs any exception instead of
 * throwing it.
 */
package ru.valvonex.framework.model.promo;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;

import ru.valvonex.framework.model.value.Promo;
import ru.valvonex.framework.utils.L;

public class PromoHelper extends Thread {
	
	public static void sendAudit(final String[] pxAudit) {
		try {
			sendAuditUnsafe(pxAudit);
		} catch (Exception e) {
			L.e(e);
		}
	}

	public static void promoSendAudit(Promo promo) {
		try {
			promoSendAuditUnsafe(promo);
		} catch (Exception e) {
			L.e(e);
		}
	}

	private static void sendAuditUnsafe(final String[] pxAudit) throws IOException {
		if (pxAudit != null) {
            for (String url : pxAudit) {
                if (URLUtil.isHttpUrl(url)) {
                    new AuditSendTask(url, AuditSendTask.Mode.VIEW).execute();
                }
            }
		}
	}

	private static void promoSendAuditUnsafe(Promo promo) throws IOException {
		// A null promo and a promo with no px_audit both end in the same log line and send
		// nothing.
		if (promo != null && promo.px_audit != null) {
            for (String url : promo.px_audit) {
                L.dTag("PromoAudit", "px_audit = ", url);
                if (!TextUtils.isEmpty(url) && URLUtil.isHttpUrl(url)) {
                    new AuditSendTask(url, AuditSendTask.Mode.VIEW).execute();
                }
            }
		} else {
			L.dTag("PromoAudit", "Promo or audit is null");
		}
	}

}
