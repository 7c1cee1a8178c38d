package agency.falah.imhungry.ui

// TEMPORARY placeholders, replaced screen by screen.
import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.data.HouseholdCategory
import agency.falah.imhungry.data.Member
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import sh.calvin.reorderable.ReorderableCollectionItemScope

@Composable fun AuthScreen(vm: AppViewModel, onForgot: () -> Unit, onDone: () -> Unit) {}
@Composable fun ForgotPasswordScreen(vm: AppViewModel, onBack: () -> Unit, onSent: () -> Unit) {}
@Composable fun ResetPasswordScreen(vm: AppViewModel, token: String, onSuccess: () -> Unit) {}
@Composable fun HomeScreen(vm: AppViewModel, openHousehold: () -> Unit, openProfile: () -> Unit, createFamily: () -> Unit, joinFamily: () -> Unit, openCatalog: () -> Unit) {}
@Composable fun FamilyScreen(vm: AppViewModel, onBack: () -> Unit, openGroup: (Int) -> Unit, onCreate: () -> Unit, onJoin: () -> Unit) {}
@Composable fun FamilyCreateScreen(vm: AppViewModel, onBack: () -> Unit, onCreated: () -> Unit) {}
@Composable fun FamilyJoinScreen(vm: AppViewModel, onJoined: () -> Unit, onScanQr: () -> Unit, onBack: () -> Unit) {}
@Composable fun QrScannerScreen(vm: AppViewModel, onBack: () -> Unit, onJoined: () -> Unit) {}
@Composable fun FamilyDetailScreen(vm: AppViewModel, id: Int, onOpenInvite: (Int) -> Unit, onBack: () -> Unit) {}
@Composable fun FamilyInviteScreen(vm: AppViewModel, id: Int, onBack: () -> Unit) {}
@Composable fun ProfileScreen(vm: AppViewModel, onClose: () -> Unit, onOpenHousehold: () -> Unit, onNavigateEditName: () -> Unit, onNavigateChangeEmail: () -> Unit, onNavigateChangePassword: () -> Unit, onNavigateLanguage: () -> Unit, onNavigateProducts: () -> Unit, onLogout: () -> Unit) {}
@Composable fun EditNameScreen(vm: AppViewModel, onBack: () -> Unit, onSaved: () -> Unit) {}
@Composable fun ChangeEmailScreen(vm: AppViewModel, onBack: () -> Unit, onSaved: () -> Unit) {}
@Composable fun ChangePasswordScreen(vm: AppViewModel, onBack: () -> Unit, onSaved: () -> Unit) {}
@Composable fun LanguageScreen(vm: AppViewModel, onBack: () -> Unit) {}
@Composable fun ProductsScreen(vm: AppViewModel, onClose: () -> Unit, onNavigateCat: (String) -> Unit, onNavigateGuid: (String) -> Unit) {}
@Composable fun AddEditProductScreen(vm: AppViewModel, editGuid: String?, preCategory: String?, onSaved: () -> Unit, onBack: () -> Unit) {}
@Composable fun CatalogV2Screen(vm: AppViewModel, onBack: () -> Unit) {}
@Composable fun MemberList(members: List<Member>, meId: Int?) {}
@Composable fun CategoryRow(cat: String, isDragging: Boolean, handleMod: Modifier, onRename: () -> Unit, onDelete: () -> Unit) {}
@Composable fun ReorderableCollectionItemScope.CategoriesTabRowContent(cat: String, vm: AppViewModel, onRename: (String) -> Unit, onDelete: (String) -> Unit, cats: SnapshotStateList<String>) {}
@Composable fun ReorderableCollectionItemScope.CategoryContent(vm: AppViewModel, c: HouseholdCategory, cats: SnapshotStateList<HouseholdCategory>) {}
@Composable fun ManageTileV2(p: CatalogProduct, onRemove: () -> Unit) {}
@Composable fun AddTile(onClick: () -> Unit) {}
internal fun entriesToCatalog(entries: List<GridEntry>): List<CatalogProduct> = emptyList()
