/*
 * Holds the selectable AI presets as parallel arrays indexed by preset number: display name,
 * endpoint base, model name, description and an image-support flag. The entry at index CUSTOM has
 * an empty base and model for the user to fill in, and name and vision guard against indexes
 * outside the arrays.
 */
package com.quarevo.app;

/** AI 预设方案表 */
public class AiPresets {

    /**
     * Must stay equal to the index of the custom entry in every array.
     */
    public static final int CUSTOM = 4;

    public static final String[] NAME = {
        /*0*/ "DeepSeek · 快速",
        /*1*/ "DeepSeek · 深思",
        /*2*/ "智谱 GLM-4-Flash",
        /*3*/ "硅基流动 Qwen",
        /*4*/ "自定义"
    };

    // 每个预设对应的接口地址
    public static final String[] BASE = {
        "https://api.deepseek.com",
        "https://api.deepseek.com",
        "https://open.bigmodel.cn/api/paas/v4",
        "https://api.siliconflow.cn/v1",
        ""
    };

    public static final String[] MODEL = {
        "deepseek-chat",
        "deepseek-flash",
        "glm-4-flash",
        "Qwen/Qwen2.5-7B-Instruct",
        ""
    };

    public static final String[] NOTE = {
        "不推理，2~3 秒出结果，一次约 1 分钱　【推荐】",
        "会先思考再回答，30 秒以上、贵十倍，只在快速档不够用时换",
        "智谱的免费模型，去 bigmodel.cn 注册就能拿 Key",
        "硅基流动有免费额度，去 siliconflow.cn 注册拿 Key",
        "任何 OpenAI 兼容接口，自己填地址和模型名"
    };

    // 哪些预设支持识图
    public static final boolean[] VISION = {
        false, true, false, false, true
    };

    public static int count() { return NAME.length; }

    public static String name(int idx) {
        // Out-of-range indexes fall back to the first preset's name.
        return idx >= 0 && idx < NAME.length ? NAME[idx] : NAME[0];
    }

    public static boolean vision(int idx) {
        // Out-of-range indexes report no image support rather than throwing.
        return idx >= 0 && idx < VISION.length && VISION[idx];
    }
}
