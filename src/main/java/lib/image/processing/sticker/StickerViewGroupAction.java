package lib.image.processing.sticker;

import java.util.ArrayList;
import java.util.List;

import lib.image.action.Action;

/**
 * Rebuilds a sticker group's stickers from a copy of the data taken when the entry was made.
 */
public class StickerViewGroupAction implements Action {
    private StickerViewGroup stickerViewGroup;
    private List<StickerView.StickerViewData> stickerViewDataList;

    public StickerViewGroupAction(StickerViewGroup stickerViewGroup, List<StickerView.StickerViewData> stickerViewDataList) {
        this.stickerViewGroup = stickerViewGroup;
        this.stickerViewDataList = new ArrayList<>(stickerViewDataList);
    }

    @Override
    public void execute() {
        stickerViewGroup.setStickerViews(stickerViewDataList);
    }
}
