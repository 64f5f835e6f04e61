package unnamed;

/**
 * A plain list screen with no behaviour of its own beyond BaseListForm.
 */
public class ListForm extends BaseListForm {
}
