/*
 * Picks and runs barcode decoders from one shared factory. init loads up to four DecoderModel
 * implementations by class name through reflection, and any that cannot be loaded stay null.
 * decodeResult reads the decode type from the static CameraManager.cameraParam to choose one
 * decoder, or tries them all in turn. Activation and device-info requests are passed to the
 * Cortext or SynoData decoder when it is present. Otherwise the listener gets an error code from
 * ErrorCode.
 */
package com.evretec.smartposapi.barcode;

import android.content.Context;

import com.evretec.smartposapi.authorization.ActivateListener;
import com.evretec.smartposapi.authorization.AuthDeviceInfoListener;
import com.evretec.smartposapi.barcode.camera.CameraManager;
import com.evretec.utils.FileUtils;
import com.evretec.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;

public class DecoderFactory {
    private static final String TAG = "DecoderFactory";
    public static DecoderFactory instance;
    /**
     * Each decoder field is null until init loads that class; the isSupport methods simply test
     * these for null.
     */
    private DecoderModel mCortextDecoder;
    private DecoderModel mSynoDataDecoder;
    private DecoderModel mZbarDecoder;
    private DecoderModel mZxingDecoder;

    /**
     * Created lazily on first call and reused afterwards; init must run on it before the decoders
     * exist.
     */
    public static DecoderFactory getInstance() {
        if (instance == null) {
            instance = new DecoderFactory();
        }
        return instance;
    }

    /**
     * Without a Cortext decoder, the listener is still called once, with 0 and an empty string, so
     * callers always get a reply.
     */
    public void getAuthDeviceInfo(AuthDeviceInfoListener authDeviceInfoListener) {
        if (this.mCortextDecoder != null) {
            this.mCortextDecoder.getCortexDeviceInfo(authDeviceInfoListener);
        } else {
            authDeviceInfoListener.onAuthDeviceInfoResult(0, "");
        }
    }

    /**
     * Type 1 asks the Cortext decoder and type 5 asks the SynoData decoder; either gives false if
     * that decoder is absent. Every other type counts as activated.
     */
    public boolean isActivated(int decodeType) {
        if (decodeType == 1) {
            if (this.mCortextDecoder != null) {
                return this.mCortextDecoder.isActivated();
            }
            return false;
        } else if (decodeType != 5) {
            return true;
        } else {
            if (this.mSynoDataDecoder != null) {
                return this.mSynoDataDecoder.isActivated();
            }
            return false;
        }
    }

    public boolean isSupportCortext() {
        return this.mCortextDecoder != null;
    }

    public boolean isSupportSynoData() {
        return this.mSynoDataDecoder != null;
    }

    public boolean isSupportZxing() {
        return this.mZxingDecoder != null;
    }

    public boolean isSupportZbar() {
        return this.mZbarDecoder != null;
    }

    /**
     * Type 1 passes the bytes as a String to the Cortext decoder. Type 5 first saves the bytes as
     * a license file, and every other type fails with ACTIVITY_FAILED.
     */
    public void locateActivated(int decodeType, String mrdPath, byte[] bytes, ActivateListener activateListener) {
        if (decodeType == 1) {
            if (this.mCortextDecoder != null) {
                this.mCortextDecoder.locateActivated(new String(bytes), activateListener);
            } else {
                activateListener.onActivationResult(ErrorCode.DECODE_MODLE_NOT_SUPPORT);
            }
        } else if (decodeType != 5) {
            activateListener.onActivationResult(ErrorCode.ACTIVITY_FAILED);
        } else if (this.mSynoDataDecoder != null) {
            File f = new File(mrdPath);
            // For mrdPath "/data/lic/a.mrd" this writes "/data/lic/QRCode_1.sgn". It then passes
            // "/data/lic/" with its trailing separator to the SynoData decoder.
            if (FileUtils.writeFileFromIS(f.getParent() + File.separator + "QRCode_1.sgn", new ByteArrayInputStream(bytes), false)) {
                this.mSynoDataDecoder.locateActivated(f.getParent() + File.separator, activateListener);
            } else {
                activateListener.onActivationResult(ErrorCode.LICENSE_FILE_WRITE_FAILED);
            }
        } else {
            activateListener.onActivationResult(ErrorCode.DECODE_MODLE_NOT_SUPPORT);
        }
    }

    /**
     * Can be called again: only decoders still null are retried. A missing class is logged and
     * leaves the field null.
     */
    public void init(Context context) {
        if (this.mZxingDecoder == null) {
            try {
                // If initDecoder throws after construction, the field stays set even though the
                // catch runs.
                this.mZxingDecoder = (DecoderModel) Class.forName("com.verifone.decoder.ZxingDecoder").getConstructor(new Class[0]).newInstance(new Object[0]);
                if (this.mZxingDecoder != null) {
                    this.mZxingDecoder.initDecoder(context);
                }
            } catch (Exception e) {
                Log.i("DecoderFactory", "Decoder Factory not surpport \u798f\u5dde\u5e93");
            }
        }
        if (this.mZbarDecoder == null) {
            try {
                this.mZbarDecoder = (DecoderModel) Class.forName("com.verifone.decoder.ZbarDecoder").getConstructor(new Class[0]).newInstance(new Object[0]);
                if (this.mZbarDecoder != null) {
                    this.mZbarDecoder.initDecoder(context);
                }
            } catch (Exception e2) {
                Log.i("DecoderFactory", "Decoder Factory not surpport Zaber");
            }
        }
        if (this.mCortextDecoder == null) {
            try {
                this.mCortextDecoder = (DecoderModel) Class.forName("com.verifone.decoder.CortexDecoder").getConstructor(new Class[0]).newInstance(new Object[0]);
                if (this.mCortextDecoder != null) {
                    this.mCortextDecoder.initDecoder(context);
                }
            } catch (Exception e3) {
                Log.i("DecoderFactory", "Decoder Factory not surpport CortextDecoder");
            }
        }
        if (this.mSynoDataDecoder == null) {
            try {
                this.mSynoDataDecoder = (DecoderModel) Class.forName("com.verifone.decoder.SynoDataDecoder").getConstructor(new Class[0]).newInstance(new Object[0]);
                if (this.mSynoDataDecoder != null) {
                    this.mSynoDataDecoder.initDecoder(context);
                }
            } catch (Exception e4) {
                Log.i("DecoderFactory", "Decoder Factory not surpport SynoDataDecoder");
            }
        }
    }

    /**
     * Returns only the text of decodeResult, or null for null data, zero width or zero height, or
     * when nothing decodes.
     */
    public String decode(byte[] data, int width, int height) {
        if (data == null || width == 0 || height == 0) {
            return null;
        }
        DecodeResult result = decodeResult(data, width, height);
        if (result != null) {
            return result.getText();
        }
        return null;
    }

    public DecodeResult decodeResult(byte[] data, int width, int height) {
        if (data == null || width == 0 || height == 0) {
            return null;
        }
        DecodeResult result = null;
        int decodeType = 0;
        // With no camera parameters, the type stays 0 and the fallback chain below runs.
        if (CameraManager.cameraParam != null) {
            decodeType = CameraManager.cameraParam.getDecodeType();
        }
        if (decodeType == 1) {
            if (this.mZxingDecoder != null) {
                return this.mZxingDecoder.decode(data, width, height);
            }
            return null;
        } else if (decodeType == 2) {
            if (this.mZbarDecoder != null) {
                return this.mZbarDecoder.decode(data, width, height);
            }
            return null;
        } else if (decodeType == 3) {
            if (this.mCortextDecoder != null) {
                return this.mCortextDecoder.decode(data, width, height);
            }
            return null;
        } else if (decodeType == 4) {
            if (this.mSynoDataDecoder != null) {
                return this.mSynoDataDecoder.decode(data, width, height);
            }
            return null;
        } else {
            if (this.mSynoDataDecoder != null) {
                result = this.mSynoDataDecoder.decode(data, width, height);
            }
            if (result != null) {
                return result;
            }
            if (this.mCortextDecoder != null) {
                result = this.mCortextDecoder.decode(data, width, height);
            }
            if (result != null) {
                return result;
            }
            if (this.mZxingDecoder != null) {
                result = this.mZxingDecoder.decode(data, width, height);
            }
            if (result != null) {
                return result;
            }
            if (this.mZbarDecoder != null) {
                result = this.mZbarDecoder.decode(data, width, height);
            }
            return result;
        }
    }
}
