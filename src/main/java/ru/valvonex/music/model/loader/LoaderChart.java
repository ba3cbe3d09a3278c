/*
 * Fetches the chart list from Requester and delivers it one of two ways: written into the shared
 * MainPageInfo when one was given, or otherwise posted to the view as PUT_CHART with GET_CHART as
 * the first argument.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.music.model.MainPageInfo;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;

public class LoaderChart implements Runnable {
    /**
     * Null when built with the no-argument constructor, which makes run post a message instead of
     * filling a field.
     */
    private MainPageInfo mInfo;
    public LoaderChart() {
        mInfo = null;
    }

    public LoaderChart(MainPageInfo info) {
        mInfo = info;
    }

    public void run() {
        try {
            List<MusicInfo> list = Requester.getChart();
            if (mInfo != null) {
                mInfo.chart = list;
            } else {
                Presenter.getInst().sendViewMessage(Constants.PUT_CHART, Constants.GET_CHART, 0, list);
            }
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
