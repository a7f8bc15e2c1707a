/*
 * Course-details answer: data holds one CourseModel, which nests chapters of sections or, for a
 * package, the courses it bundles. Every nested type is Serializable with a fixed
 * serialVersionUID, so the whole tree serializes as one object.
 */
package com.ixdalio.rx.network.course;

import com.ixdalio.rx.network.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseInfoModel extends BaseModel
{
    /**
     * Null when the answer has no data key.
     */
    private CourseModel data;

    public CourseModel getData()
    {
        return data;
    }

    /**
     * type is "course", "package" (courses holds its courses) or "s_c_c".
     */
    public static class CourseModel implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        private String imageUrl;
        private String type;
        private String preview;
        private String description;
        private String price;
        /**
         * Gson binds by field name, so the JSON keys are isBuy, isShowBuy and isFavor, and missing
         * keys leave false.
         */
        private boolean isBuy;
        private boolean isShowBuy;
        private boolean isFavor;
        private String studyId;
        /**
         * Gson builds these classes through their no-argument constructors, so a missing key keeps
         * this empty list, while an explicit JSON null replaces it with null.
         */
        private List<ChapterModel> chapters = new ArrayList<>();
        private List<CourseEntity> courses = new ArrayList<>();

        public String getId() { return id; }
        public String getName() { return name; }
        public String getImageUrl() { return imageUrl; }
        public String getType() { return type; }
        public String getPreview() { return preview; }
        public String getDescription() { return description; }
        public String getPrice() { return price; }
        public boolean isBuy() { return isBuy; }
        public boolean isShowBuy() { return isShowBuy; }
        public boolean isFavor() { return isFavor; }
        public String getStudyId() { return studyId; }
        public List<ChapterModel> getChapters() { return chapters; }
        public List<CourseEntity> getCourses() { return courses; }
    }

    public static class ChapterModel implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        private List<SectionModel> sections = new ArrayList<>();

        public String getId() { return id; }
        public String getName() { return name; }
        public List<SectionModel> getSections() { return sections; }
    }

    /**
     * studyStatus is "未学习", "已学习" or "已学完"; studyTime and length are in seconds.
     */
    public static class SectionModel implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        private String video;
        private String studyStatus;
        /**
         * A double, so fractional seconds survive and an integer such as 30 reads as 30.0.
         */
        private double studyTime;
        /**
         * An int, so a fractional length such as 12.5 fails the whole parse, which RxCallback
         * reports as onFailure with -1.
         */
        private int length;
        /**
         * A missing key means false.
         */
        private boolean isFreePlay;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getVideo() { return video; }
        public String getStudyStatus() { return studyStatus; }
        public double getStudyTime() { return studyTime; }
        public int getLength() { return length; }
        public boolean isFreePlay() { return isFreePlay; }
    }
}
