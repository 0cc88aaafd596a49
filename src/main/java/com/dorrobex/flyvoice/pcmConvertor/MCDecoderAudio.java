package com.dorrobex.flyvoice.pcmConvertor;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the first audio track of a file into raw PCM on a background thread, optionally writing
 * it to dstPath, then reports to the listener.
 */
public class MCDecoderAudio {

    private static final String TAG = "MCDecoder";

    private MediaCodec mediaCodec;
    private String srcPath;
    private String dstPath;
    private MediaExtractor mediaExtractor;
    private volatile boolean isFinish = false;
    private OnDecodeFinishListener onDecodeFinishListener;

    public MCDecoderAudio() {

    }

    public void setDstPath(String dstPath) {
        this.dstPath = dstPath;
    }

    /**
     * initMediaCodec runs on the caller's thread; if it finds no audio track or throws, mediaCodec
     * stays null and the worker exits at once, still calling onDecodeFinish.
     */
    public void decodeAudio(String srcPath) {
        this.srcPath = srcPath;
        initMediaCodec();
        new Thread(new Runnable() {
            @Override
            public void run() {
                decodeAndPlay();
            }
        }).start();
    }

    private void decodeAndPlay() {

        // 这是要写入的音频文件
        FileOutputStream fileOutputStream = null;
        // Set when the PCM cannot be written: the run then ends with onError instead of a finish.
        String error = null;
        // With an empty dstPath, decoding still runs but the PCM is discarded.
        if (!TextUtils.isEmpty(dstPath)) {
            try {
                fileOutputStream = new FileOutputStream(dstPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                error = e.getMessage();
                isFinish = true;
            }
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean inputDone = false;

        while (!isFinish) {
            if (mediaCodec == null) {
                break;
            }
            // 获取需要的 输入的 缓存区的下标
            int inputIndex = inputDone ? -1 : mediaCodec.dequeueInputBuffer(10000); // 十毫秒 的超时时间，微妙
            // With no free input buffer within 10 ms, or all input queued, this pass only drains
            // the output.
            // 将 数据读取到 输入的 缓存区里面
            ByteBuffer inputBuffer = inputIndex < 0 ? null : mediaCodec.getInputBuffer(inputIndex);
            if (inputBuffer != null) {
                inputBuffer.clear();

                int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);

                if (sampleSize > 0) {

                    // Presentation time is always passed as 0.
                    mediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, 0, 0);

                    // 读完这一帧数据，必须 移动到下一帧，否则一直都读取的是第一帧
                    mediaExtractor.advance();

                } else {
                    // A sample size of 0 or -1 means the extractor has no more data for the selected
                    // track: end of stream is queued, so that the codec hands back its last frames.
                    mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                }
            }

            int outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
            // Drains every ready output buffer; negative codes such as format or buffer changes
            // simply end this inner loop.
            while (outIndex >= 0 && !isFinish) {
                // 获取需要输出的 缓冲区
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outIndex);
                // bufferInfo.size is the number of valid PCM bytes; the array is written even if
                // outputBuffer is null, in which case it holds zeros.
                byte[] audioBuffers = new byte[bufferInfo.size]; // audioBuffers 就是 pcm 的数据
                if (outputBuffer != null) {
                    outputBuffer.get(audioBuffers);
                    outputBuffer.clear();
                }

                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.write(audioBuffers);
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = e.getMessage();
                        isFinish = true;
                    }
                }

                // The buffer must go back to the codec or later dequeues run out of output
                // buffers; false means nothing is rendered.
                mediaCodec.releaseOutputBuffer(outIndex, false);

                // The end-of-stream buffer is the codec's last: the decode is done.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    isFinish = true;
                }

                outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
            }
        }

        // 释放 MediaCodec
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
            Log.e(TAG, "stopPlay");
        }
        if (mediaExtractor != null) {
            mediaExtractor.release();
        }
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Fires after every run but one whose PCM could not be written, which reports onError.
        if (onDecodeFinishListener != null) {
            if (error == null) {
                onDecodeFinishListener.onDecodeFinish(dstPath);
            } else {
                onDecodeFinishListener.onError(error);
            }
        }
    }

    private void initMediaCodec() {
        try {
            // 初始化MediaExtractor 和 MediaCodec
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(srcPath);
            MediaFormat mediaFormat = null;
            String mime = null;
            int index = -1;
            // Only the first track whose MIME starts with "audio" is used; mediaFormat and mime
            // keep that track's values for configure.
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                mediaFormat = mediaExtractor.getTrackFormat(i);
                mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (!TextUtils.isEmpty(mime) && mime.startsWith("audio")) {
                    index = i;
                    Log.d(TAG, "找到音频流的索引为：" + index);
                    break;
                }
            }

            if (index == -1) {
                Log.e(TAG, "initAudioDecoder: 没有找到音频流");
                return;
            }

            // 挑选出音频 相应的帧 .. 选择上特定的音轨..  参数index 和 MediaExtractor.getTrackCount()有关系
            // 比如 音视频 0, 1 分别是视频和音频
            mediaExtractor.selectTrack(index);
            // 初始化 mediaCodec
            mediaCodec = MediaCodec.createDecoderByType(mime);
            // 配置
            mediaCodec.configure(mediaFormat, null, null, 0);
            // 开始运行
            mediaCodec.start();

        } catch (IOException e) {
            e.printStackTrace();
            if (onDecodeFinishListener != null) {
                onDecodeFinishListener.onError(e.getMessage());
            }
        }
    }

    public void onDestroy() {
        isFinish = true;
    }

    public void setOnDecodeFinishListener(OnDecodeFinishListener onDecodeFinishListener) {
        this.onDecodeFinishListener = onDecodeFinishListener;
    }

    public interface OnDecodeFinishListener {

        void onDecodeFinish(String dstPath);

        void onError(String errMsg);
    }
}
