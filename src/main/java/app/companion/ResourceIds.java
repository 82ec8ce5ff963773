package app.companion;

import io.vallavo.companion.R;

/**
 * 앱 리소스 ID들을 그룹화한 정적 배열 모음입니다.
 */
public final class ResourceIds {

    /**
     * 그룹 A에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupA = R.styleable.CloudSpaceMenuView;

    public static final int[] cloudSpaceMenuViewAttrs = idGroupA;

    /**
     * 그룹 B에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupB = R.styleable.SettingCategoryView;

    public static final int[] settingCategoryViewAttrs = idGroupB;

    /**
     * 그룹 C에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupC = R.styleable.PieSearchView;

    public static final int[] pieSearchViewAttrs = idGroupC;

    /**
     * 그룹 D에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupD = R.styleable.SearchOrderMenuView;

    public static final int[] searchOrderMenuViewAttrs = idGroupD;

    /**
     * 그룹 E에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupE = R.styleable.InteractiveButton;

    public static final int[] interactiveButtonAttrs = idGroupE;

    /**
     * 그룹 F에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupF = R.styleable.SettingItemView;

    public static final int[] settingItemViewAttrs = idGroupF;

    /**
     * 그룹 G에 해당하는 리소스 ID 목록입니다.
     */
    public static final int[] idGroupG = R.styleable.SimpleTextListView;

    public static final int[] simpleTextListViewAttrs = idGroupG;
}
