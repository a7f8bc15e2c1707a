package com.ixdalio.rx.network.course;

import com.ixdalio.rx.network.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * timeList: positions (seconds) at which a face check is due.
 */
public class SectionInfoModel extends BaseModel
{
    private List<Integer> timeList = new ArrayList<>();
    private String videoUrl;

    public List<Integer> getTimeList() { return timeList; }
    public String getVideoUrl() { return videoUrl; }
}
