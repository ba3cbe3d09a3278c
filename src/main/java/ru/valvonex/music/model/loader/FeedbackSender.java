/*
 * Sends a feedback report together with the device uid from BaseUtils.getOrCreateUid, and reports
 * SEND_FEEDBACK_OK when the request returns true.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.value.Feedback;
import ru.valvonex.music.utils.Constants;

public class FeedbackSender implements Runnable {

    private Feedback feedback;

    public FeedbackSender(Feedback feedback) {
        this.feedback = feedback;
    }

    @Override
    public void run() {
        try {
            String did = BaseUtils.getOrCreateUid();
            boolean isSent = BaseRequester.sendReportAProblem(feedback.name, feedback.email,
                    feedback.subject, feedback.text, did);

            // A false result and a thrown exception both end in SEND_FEEDBACK_ERROR, so each run
            // sends the view exactly one of the two codes.
            if (isSent) {
                Presenter.getInst().sendViewMessage(Constants.SEND_FEEDBACK_OK);
            } else {
                Presenter.getInst().sendViewMessage(Constants.SEND_FEEDBACK_ERROR);
            }
        } catch (Exception e) {
            L.e(e);
            Presenter.getInst().sendViewMessage(Constants.SEND_FEEDBACK_ERROR);
        }
    }

}
