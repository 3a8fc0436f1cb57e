package com.evrovan.zhongyibang.activities;

import com.android.camera.CropImage;

/**
 * 裁剪舌象照片的界面，由DiagnosisActivity启动
 */
public class ZhongYiBangCropImage extends CropImage {
}
