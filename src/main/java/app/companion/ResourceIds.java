package app.companion;

/**
 * 앱 리소스 ID들을 그룹화한 정적 배열 모음입니다.
 */
public final class ResourceIds {

    /**
     * 그룹 A에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupA = {
            2130903893,
            2130903894,
            2130903895,
    };

    /**
     * 그룹 B에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupB = {
            2130903914,
    };

    /**
     * 그룹 C에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupC = {
            2130903516,
    };

    /**
     * 그룹 D에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupD = {
            2130903770,
    };

    /**
     * 그룹 E에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupE = {
            2130903190,
    };

    /**
     * 그룹 F에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupF = {
            2130903471,
            2130903809,
            2130903810,
    };

    /**
     * 그룹 G에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupG = {
            2130903361,
            2130904008,
            2130904020
    };
}
