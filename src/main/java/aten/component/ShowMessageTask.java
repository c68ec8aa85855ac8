/*
 * Runnable that, when run, adds the stored message to its MessageOSD owner through addItem.
 */
package aten.component;

class ShowMessageTask implements Runnable {
    final Object message;
    final MessageOSD owner;

    ShowMessageTask(MessageOSD owner, Object message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        owner.addItem(this.message);
    }
}
