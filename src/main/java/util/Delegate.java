package util;

import disposable.Disposable;

import helpers.Disposables;

import operators.FlatMapObserver;

import reactive.SourceObserver;

/**
 * The firmware data source holds the image as a byte array in content. Kind 18 is the flat-map's
 * inner observer, whose content is the FlatMapObserver it reports to.
 */
public final class Delegate implements SourceObserver {
    public final int kind;
    public final Object content;

    public Delegate(int kind, Object content) {
        this.kind = kind;
        this.content = content;
    }

    // Copies up to size bytes of the image from position into the start of buffer and returns how
    // many it copied, or -1 when bytes were asked for past the end of the image.
    public int read(byte[] buffer, int position, int size) {
        int count = Math.min(size, ((byte[]) this.content).length - position);
        if (count <= 0) return size == 0 ? 0 : -1;
        System.arraycopy((byte[]) this.content, position, buffer, 0, count);
        return count;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        // Kept in the parent's slot, so disposing the flat-map also disposes the inner source.
        Disposables.replace((FlatMapObserver) this.content, disposable);
    }

    @Override
    public void onSuccess(Object value) {
        ((FlatMapObserver) this.content).downstream.onSuccess(value);
    }

    @Override
    public void onError(Throwable error) {
        ((FlatMapObserver) this.content).downstream.onError(error);
    }

    @Override
    public void onComplete() {
        ((FlatMapObserver) this.content).downstream.onComplete();
    }
}
