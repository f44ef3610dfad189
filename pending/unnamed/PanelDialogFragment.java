package unnamed;

public final class PanelDialogFragment extends RandomSource {}
