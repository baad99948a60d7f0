/*
 * Declares the operations a voice recorder exposes: lifecycle calls, amplitude sampling, its
 * output file and a too-short check.
 */
package com.renlelia.qixin.record;

public interface IRecordButton {

    public double getAmplitude();

    public void ready();

    public void start();

    public void stop();

    public void deleteOldFile();

    public String getFilePath();

    public boolean isShortTime();
}
