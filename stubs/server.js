'use strict';
/*
 * Stand-in for the app's PHP backend (index.php?r=<route>), which can't be had.
 * It keeps all state in memory and serves local runs and tests of the Android app.
 *
 *   node stubs/server.js [port]        (default 8765, listens on 127.0.0.1 only)
 *
 * stdout carries only these lines:
 *   listening on 127.0.0.1:<port>
 *   MAIL <email> imhungry://link?r=verify&token=<t>     (or r=reset)
 *   REPORT {"id":..,"user_id":..,"item_id":..,"term":..,"note":..}
 */
const http = require('http');
const crypto = require('crypto');
const { URL } = require('url');

// ── State ─────────────────────────────────────────────────────────────────────
const users = new Map();        // id → {id, name, email, salt, hash, avatar, email_verified}
const sessions = new Map();     // bearer token → user id
const verifyTokens = new Map(); // token → {userId, email}
const resetTokens = new Map();  // token → user id
const families = new Map();     // id → {id, name, invite_code, owner_id, members: [user ids]}
const selections = new Map();   // "user:<id>" | "family:<id>" → {guids: Set, version}
const categories = new Map();   // v1: id → {id, family_id, name, position}
const products = new Map();     // v1: id → {id, family_id, category_id, name, image, asset_guid, position}
const households = new Map();   // v2: family id → {cats: [sub slugs], added: Map item id → slug, removed: Set}
const items = new Map();        // v2: id → {id, universal, cat_slug, term, names: {de, en, fr}, pending, image}
const reports = [];
const counters = {};
const nextId = (kind) => (counters[kind] = (counters[kind] || 0) + 1);

// ── v2 taxonomy and universal items: this stub's own data ─────────────────────
const LANGS = ['de', 'en', 'fr'];
const TAXONOMY = [
  ['fresh', 'Frisch', 'Fresh', 'Frais', [
    ['fruit', 'Obst', 'Fruit', 'Fruits'],
    ['vegetables', 'Gemüse', 'Vegetables', 'Légumes'],
    ['dairy', 'Milchprodukte', 'Dairy', 'Produits laitiers'],
    ['bakery', 'Backwaren', 'Bakery', 'Boulangerie'],
  ]],
  ['pantry', 'Vorrat', 'Pantry', 'Épicerie', [
    ['pasta-rice', 'Nudeln & Reis', 'Pasta & rice', 'Pâtes et riz'],
    ['canned', 'Konserven', 'Canned goods', 'Conserves'],
    ['spices', 'Gewürze', 'Spices', 'Épices'],
  ]],
  ['household', 'Haushalt', 'Household', 'Maison', [
    ['cleaning', 'Putzmittel', 'Cleaning', 'Entretien'],
    ['paper', 'Papierwaren', 'Paper goods', 'Papeterie ménagère'],
    ['personal-care', 'Körperpflege', 'Personal care', 'Hygiène'],
  ]],
];
const UNIVERSAL = [
  ['fruit', 'Äpfel', 'Apples', 'Pommes'], ['fruit', 'Bananen', 'Bananas', 'Bananes'],
  ['fruit', 'Zitronen', 'Lemons', 'Citrons'], ['vegetables', 'Tomaten', 'Tomatoes', 'Tomates'],
  ['vegetables', 'Karotten', 'Carrots', 'Carottes'], ['vegetables', 'Zwiebeln', 'Onions', 'Oignons'],
  ['dairy', 'Milch', 'Milk', 'Lait'], ['dairy', 'Butter', 'Butter', 'Beurre'],
  ['dairy', 'Joghurt', 'Yogurt', 'Yaourt'], ['dairy', 'Käse', 'Cheese', 'Fromage'],
  ['bakery', 'Brot', 'Bread', 'Pain'], ['bakery', 'Brötchen', 'Bread rolls', 'Petits pains'],
  ['pasta-rice', 'Nudeln', 'Pasta', 'Pâtes'], ['pasta-rice', 'Reis', 'Rice', 'Riz'],
  ['canned', 'Dosentomaten', 'Canned tomatoes', 'Tomates en conserve'],
  ['canned', 'Kichererbsen', 'Chickpeas', 'Pois chiches'],
  ['spices', 'Salz', 'Salt', 'Sel'], ['spices', 'Pfeffer', 'Pepper', 'Poivre'],
  ['cleaning', 'Spülmittel', 'Dish soap', 'Liquide vaisselle'],
  ['cleaning', 'Waschmittel', 'Laundry detergent', 'Lessive'],
  ['paper', 'Toilettenpapier', 'Toilet paper', 'Papier toilette'],
  ['paper', 'Küchenrolle', 'Paper towels', 'Essuie-tout'],
  ['personal-care', 'Zahnpasta', 'Toothpaste', 'Dentifrice'],
  ['personal-care', 'Shampoo', 'Shampoo', 'Shampooing'],
];
const names = (de, en, fr) => ({ de, en, fr });
const SUPERS = new Map();
const SUBS = new Map();
for (const [slug, de, en, fr, children] of TAXONOMY) {
  SUPERS.set(slug, { slug, names: names(de, en, fr), children: children.map((c) => c[0]) });
  for (const [sub, cde, cen, cfr] of children) SUBS.set(sub, { slug: sub, parent: slug, names: names(cde, cen, cfr) });
}
for (const [cat_slug, de, en, fr] of UNIVERSAL) {
  const id = nextId('item');
  items.set(id, { id, universal: true, cat_slug, term: en, names: names(de, en, fr), pending: false, image: null });
}

// ── Update ────────────────────────────────────────────────────────────────────
const UPDATE = { versionCode: 2, versionName: '1.1', notes: 'Stand-in update served by the local stub.' };
const APK_PATH = `/imhungry-${UPDATE.versionName}.apk`;
const APK = crypto.randomBytes(4096);

// ── Helpers ───────────────────────────────────────────────────────────────────
class ApiError extends Error {}
const fail = (message) => { throw new ApiError(message); };
const raw = (v) => (typeof v === 'string' ? v : '');
const str = (v) => (typeof v === 'number' ? String(v) : raw(v).trim());
const int = (v) => (typeof v === 'number' || /^-?\d+$/.test(raw(v).trim()) ? Number(v) : null);
const bool = (v) => v === true || v === 1 || v === 'true' || v === '1';
const token = () => crypto.randomBytes(24).toString('hex');
const nextPos = (list) => list.reduce((m, x) => Math.max(m, x.position + 1), 0);
const byPos = (x, y) => x.position - y.position || x.id - y.id;

// Stable-sorts list so the keys named in order come first, in that order; the rest keep theirs.
function ordered(list, order, key) {
  if (!Array.isArray(order)) fail('Missing order.');
  const wanted = order.map(String);
  const rank = (x) => { const i = wanted.indexOf(String(key(x))); return i < 0 ? wanted.length : i; };
  return [...list].sort((x, y) => rank(x) - rank(y));
}

// ── Users and mail ────────────────────────────────────────────────────────────
const userJson = (u) => ({ id: u.id, name: u.name, email: u.email, avatar: u.avatar, email_verified: u.email_verified });
const byEmail = (email) => [...users.values()].find((u) => u.email === email);
const mail = (email, kind, t) => console.log(`MAIL ${email} imhungry://link?r=${kind}&token=${t}`);
const hashOf = (password, salt) => crypto.scryptSync(password, salt, 32);

function checkEmail(email) {
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) fail('Please enter a valid email address.');
}

function setPassword(u, password) {
  if (password.length < 6) fail('The password must be at least 6 characters long.');
  u.salt = crypto.randomBytes(16).toString('hex');
  u.hash = hashOf(password, u.salt);
}

const passwordMatches = (u, password) => crypto.timingSafeEqual(u.hash, hashOf(password, u.salt));

function sendVerification(u) {
  const t = token();
  verifyTokens.set(t, { userId: u.id, email: u.email });
  mail(u.email, 'verify', t);
}

function startSession(u) {
  const t = token();
  sessions.set(t, u.id);
  return { token: t, user: userJson(u) };
}

// ── Households ────────────────────────────────────────────────────────────────
const isMember = (familyId, u) => families.get(familyId)?.members.includes(u.id) ?? false;

function household(a, u) {
  const id = int(a.family_id);
  if (!isMember(id, u)) fail('Household not found.');
  return families.get(id);
}

function ownedHousehold(a, u) {
  const f = household(a, u);
  if (f.owner_id !== u.id) fail('Only the owner of the household can do this.');
  return f;
}

const familyJson = (f, u) => ({
  id: f.id,
  name: f.name,
  invite_code: f.invite_code,
  role: f.owner_id === u.id ? 'owner' : 'member',
  members: f.members.map((id) => {
    const m = users.get(id);
    return { id, name: m.name, email: m.email, role: f.owner_id === id ? 'owner' : 'member' };
  }),
});

function inviteCode() {
  const alphabet = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  for (;;) {
    const code = Array.from(crypto.randomBytes(6), (b) => alphabet[b % alphabet.length]).join('');
    if (![...families.values()].some((f) => f.invite_code === code)) return code;
  }
}

function requireName(v) {
  return str(v) || fail('Please enter a name.');
}

function deleteHousehold(f) {
  families.delete(f.id);
  selections.delete(`family:${f.id}`);
  households.delete(f.id);
  for (const c of categories.values()) if (c.family_id === f.id) categories.delete(c.id);
  for (const p of products.values()) if (p.family_id === f.id) products.delete(p.id);
}

// ── Selection ─────────────────────────────────────────────────────────────────
function selection(a, u) {
  const scope = str(a.scope);
  let key;
  if (scope === 'private') key = `user:${u.id}`;
  else if (scope === 'family') key = `family:${household(a, u).id}`;
  else fail('Invalid scope.');
  if (!selections.has(key)) selections.set(key, { guids: new Set(), version: 0 });
  return selections.get(key);
}

// ── v1 catalog ────────────────────────────────────────────────────────────────
const familyCategories = (familyId) => [...categories.values()].filter((c) => c.family_id === familyId).sort(byPos);
const categoryProducts = (categoryId) => [...products.values()].filter((p) => p.category_id === categoryId).sort(byPos);

function categoryNamed(familyId, name) {
  const list = familyCategories(familyId);
  const found = list.find((c) => c.name === name);
  if (found) return found;
  const c = { id: nextId('category'), family_id: familyId, name, position: nextPos(list) };
  categories.set(c.id, c);
  return c;
}

function categoryIn(familyId, id) {
  const c = categories.get(int(id));
  if (!c || c.family_id !== familyId) fail('Category not found.');
  return c;
}

function userCategory(a, u) {
  const c = categories.get(int(a.category_id));
  if (!c || !isMember(c.family_id, u)) fail('Category not found.');
  return c;
}

function userProduct(a, u) {
  const p = products.get(int(a.product_id));
  if (!p || !isMember(p.family_id, u)) fail('Product not found.');
  return p;
}

function addProduct(familyId, category, name, image, assetGuid) {
  const p = {
    id: nextId('product'), family_id: familyId, category_id: category.id, name, image,
    asset_guid: assetGuid, position: nextPos(categoryProducts(category.id)),
  };
  products.set(p.id, p);
  return p;
}

function moveProduct(p, c) {
  if (p.category_id === c.id) return;
  p.category_id = c.id;
  p.position = nextPos(categoryProducts(c.id));
}

const productJson = (p) => ({
  id: p.id, name: p.name, category_id: p.category_id, category: categories.get(p.category_id).name,
  image: p.image, asset_guid: p.asset_guid, position: p.position,
});

// ── v2 catalog ────────────────────────────────────────────────────────────────
// Unknown language codes fall back to German, as the app itself does.
const langOf = (a) => (LANGS.includes(str(a.lang).toLowerCase()) ? str(a.lang).toLowerCase() : 'de');
const named = (node, lang) => ({
  slug: node.slug, name: node.names[lang], name_de: node.names.de, name_en: node.names.en, name_fr: node.names.fr,
});
const itemName = (it, lang) => (it.pending ? it.term : it.names[lang] || it.term);
const allNames = (it) => [it.term, ...Object.values(it.names)].filter(Boolean);

function v2State(a, u) {
  const f = household(a, u);
  if (!households.has(f.id)) households.set(f.id, { cats: [], added: new Map(), removed: new Set() });
  return households.get(f.id);
}

function subSlug(v) {
  const slug = str(v);
  if (!SUBS.has(slug)) fail('Unknown category.');
  return slug;
}

function knownItem(v) {
  return items.get(int(v)) || fail('Item not found.');
}

function addCategory(state, slug) {
  if (!state.cats.includes(slug)) state.cats.push(slug);
}

function addItem(state, item, slug) {
  addCategory(state, slug);
  state.added.set(item.id, slug);
  state.removed.delete(item.id);
}

// Items the household shows, category by category: universal items of its categories that it
// has not moved or removed, then the items added to it.
function visibleItems(state) {
  return state.cats.flatMap((slug) => {
    const universal = [...items.values()].filter((it) =>
      it.universal && it.cat_slug === slug && !state.added.has(it.id) && !state.removed.has(it.id));
    const added = [...state.added].filter(([, s]) => s === slug).map(([id]) => items.get(id));
    return universal.concat(added).map((item, position) => ({ item, slug, position }));
  });
}

// ── Routes ────────────────────────────────────────────────────────────────────
// Each handler gets (args, user, bearer token) and returns the answer's fields besides ok.
const PUBLIC = new Set(['auth/register', 'auth/login', 'auth/forgot', 'auth/reset', 'auth/verify']);

const routes = {
  'auth/register': (a) => {
    const name = str(a.name);
    const email = str(a.email).toLowerCase();
    const password = raw(a.password);
    if (!name || !email || !password) fail('Please fill in all fields.');
    checkEmail(email);
    if (byEmail(email)) fail('Email already registered.');
    const u = { name, email, avatar: str(a.avatar) || null, email_verified: false };
    setPassword(u, password);
    u.id = nextId('user');
    users.set(u.id, u);
    sendVerification(u);
    return startSession(u);
  },
  'auth/login': (a) => {
    const u = byEmail(str(a.email).toLowerCase());
    if (!u || !passwordMatches(u, raw(a.password))) fail('Wrong email or password.');
    return startSession(u);
  },
  'auth/logout': (a, u, t) => {
    sessions.delete(t);
    return {};
  },
  'auth/me': (a, u) => ({ user: userJson(u) }),
  'auth/verify': (a) => {
    const t = str(a.token);
    const entry = verifyTokens.get(t);
    const u = entry && users.get(entry.userId);
    if (!u || u.email !== entry.email) fail('This verification link is invalid or has expired.');
    u.email_verified = true;
    verifyTokens.delete(t);
    return {};
  },
  'auth/resend-verification': (a, u) => {
    if (u.email_verified) fail('Your email address is already verified.');
    sendVerification(u);
    return {};
  },
  'auth/forgot': (a) => {
    const u = byEmail(str(a.email).toLowerCase());
    if (u) {
      const t = token();
      resetTokens.set(t, u.id);
      mail(u.email, 'reset', t);
    }
    return {};
  },
  'auth/reset': (a) => {
    const t = str(a.token);
    const u = users.get(resetTokens.get(t));
    if (!u) fail('This reset link is invalid or has already been used.');
    setPassword(u, raw(a.new_password));
    resetTokens.delete(t);
    return {};
  },
  'auth/change-password': (a, u) => {
    if (!passwordMatches(u, raw(a.old_password))) fail('The current password is wrong.');
    setPassword(u, raw(a.new_password));
    return {};
  },
  'auth/change-email': (a, u) => {
    const email = str(a.new_email).toLowerCase();
    checkEmail(email);
    if (!passwordMatches(u, raw(a.password))) fail('Wrong password.');
    if (email === u.email) fail('This is already your email address.');
    if (byEmail(email)) fail('Email already registered.');
    u.email = email;
    u.email_verified = false;
    sendVerification(u);
    return { user: userJson(u) };
  },
  'auth/update': (a, u) => {
    if ('name' in a) u.name = requireName(a.name);
    if ('avatar' in a) u.avatar = str(a.avatar) || null;
    return { user: userJson(u) };
  },

  families: (a, u) => ({
    families: [...families.values()].filter((f) => f.members.includes(u.id)).map((f) => familyJson(f, u)),
  }),
  'families/create': (a, u) => {
    const name = requireName(a.name);
    const f = { id: nextId('family'), name, invite_code: inviteCode(), owner_id: u.id, members: [u.id] };
    families.set(f.id, f);
    return { family: familyJson(f, u) };
  },
  'families/join': (a, u) => {
    const code = str(a.invite_code).toUpperCase();
    const f = [...families.values()].find((x) => x.invite_code === code) || fail('Invalid invite code.');
    const already = f.members.includes(u.id);
    if (!already) f.members.push(u.id);
    return { family: familyJson(f, u), already_member: already };
  },
  'families/rename': (a, u) => {
    const f = ownedHousehold(a, u);
    f.name = requireName(a.name);
    return {};
  },
  'families/delete': (a, u) => {
    deleteHousehold(ownedHousehold(a, u));
    return {};
  },
  'families/leave': (a, u) => {
    const f = household(a, u);
    if (f.owner_id === u.id) fail('The owner cannot leave the household; delete it instead.');
    f.members = f.members.filter((id) => id !== u.id);
    return {};
  },

  selection: (a, u) => ({ guids: [...selection(a, u).guids] }),
  'selection/set': (a, u) => {
    const sel = selection(a, u);
    const guid = str(a.product_guid) || fail('Missing product_guid.');
    if (bool(a.active)) sel.guids.add(guid);
    else sel.guids.delete(guid);
    sel.version++;
    return {};
  },
  'selection/clear': (a, u) => {
    const sel = selection(a, u);
    sel.guids.clear();
    sel.version++;
    return {};
  },
  version: (a, u) => ({ version: selection(a, u).version }),

  categories: (a, u) => ({
    categories: familyCategories(household(a, u).id).map((c) => ({ id: c.id, name: c.name, position: c.position })),
  }),
  'categories/add': (a, u) => {
    const f = household(a, u);
    return { category_id: categoryNamed(f.id, requireName(a.name)).id };
  },
  'categories/rename': (a, u) => {
    const c = userCategory(a, u);
    c.name = requireName(a.name);
    return {};
  },
  'categories/reorder': (a, u) => {
    const f = household(a, u);
    ordered(familyCategories(f.id), a.order, (c) => c.id).forEach((c, i) => { c.position = i; });
    return {};
  },
  'categories/delete': (a, u) => {
    const c = userCategory(a, u);
    for (const p of categoryProducts(c.id)) products.delete(p.id);
    categories.delete(c.id);
    return {};
  },

  catalog: (a, u) => ({
    products: familyCategories(household(a, u).id).flatMap((c) => categoryProducts(c.id)).map(productJson),
  }),
  'catalog/add': (a, u) => {
    const f = household(a, u);
    const name = requireName(a.name);
    return { product_id: addProduct(f.id, categoryIn(f.id, a.category_id), name, str(a.image) || null, null).id };
  },
  'catalog/edit': (a, u) => {
    const p = userProduct(a, u);
    p.name = requireName(a.name);
    if (a.category_id != null) moveProduct(p, categoryIn(p.family_id, a.category_id));
    if (str(a.image)) p.image = str(a.image);
    return {};
  },
  'catalog/delete': (a, u) => {
    products.delete(userProduct(a, u).id);
    return {};
  },
  'catalog/move': (a, u) => {
    const p = userProduct(a, u);
    moveProduct(p, categoryIn(p.family_id, a.category_id));
    return {};
  },
  'catalog/reorder': (a, u) => {
    const c = userCategory(a, u);
    ordered(categoryProducts(c.id), a.order, (p) => p.id).forEach((p, i) => { p.position = i; });
    return {};
  },
  'catalog/seed': (a, u) => {
    const f = household(a, u);
    if (!Array.isArray(a.items)) fail('Missing items.');
    let seeded = 0;
    for (const entry of a.items) {
      const guid = str(entry?.guid);
      const name = str(entry?.name);
      const category = str(entry?.category);
      if (!guid || !name || !category) continue;
      if ([...products.values()].some((p) => p.family_id === f.id && p.asset_guid === guid)) continue;
      addProduct(f.id, categoryNamed(f.id, category), name, null, guid);
      seeded++;
    }
    return { seeded };
  },

  'v2/taxonomy': (a) => {
    const lang = langOf(a);
    return {
      taxonomy: [...SUPERS.values()].map((s) => ({
        ...named(s, lang), children: s.children.map((slug) => named(SUBS.get(slug), lang)),
      })),
    };
  },
  'v2/household/categories': (a, u) => {
    const lang = langOf(a);
    return {
      categories: v2State(a, u).cats.map((slug, position) =>
        ({ slug, parent_slug: SUBS.get(slug).parent, name: SUBS.get(slug).names[lang], position })),
    };
  },
  'v2/household/categories/add': (a, u) => {
    const state = v2State(a, u);
    const slug = str(a.cat_slug);
    if (SUPERS.has(slug)) SUPERS.get(slug).children.forEach((sub) => addCategory(state, sub));
    else addCategory(state, subSlug(slug));
    return {};
  },
  // Removing a category forgets everything the household did inside it.
  'v2/household/categories/remove': (a, u) => {
    const state = v2State(a, u);
    const slug = subSlug(a.cat_slug);
    state.cats = state.cats.filter((s) => s !== slug);
    for (const [id, s] of state.added) if (s === slug) state.added.delete(id);
    for (const id of state.removed) if (items.get(id).cat_slug === slug) state.removed.delete(id);
    return {};
  },
  'v2/household/categories/reorder': (a, u) => {
    const state = v2State(a, u);
    state.cats = ordered(state.cats, a.order, (slug) => slug);
    return {};
  },
  'v2/household/catalog': (a, u) => {
    const lang = langOf(a);
    return {
      items: visibleItems(v2State(a, u)).map(({ item, slug, position }) => ({
        item_id: item.id, cat_slug: slug, name: itemName(item, lang), position,
        asset_guid: null, // this stand-in has no bundled assets to point at
        image: item.image, pending: item.pending,
      })),
    };
  },
  'v2/household/item/remove': (a, u) => {
    const state = v2State(a, u);
    const item = knownItem(a.item_id);
    state.added.delete(item.id);
    if (item.universal) state.removed.add(item.id);
    return {};
  },
  'v2/catalog/suggest': (a) => {
    const q = str(a.q).toLowerCase();
    const lang = langOf(a);
    const hits = q ? [...items.values()].filter((it) => allNames(it).some((n) => n.toLowerCase().includes(q))) : [];
    return { suggestions: hits.map((it) => ({ id: it.id, name: itemName(it, lang), category_slug: it.cat_slug })) };
  },
  'v2/catalog/create': (a, u) => {
    const state = v2State(a, u);
    const term = requireName(a.term);
    const slug = a.cat_slug == null || a.cat_slug === '' ? null : subSlug(a.cat_slug);
    const wanted = term.toLowerCase();
    const sameName = (n) => n.toLowerCase() === wanted;
    const match = [...items.values()].find((it) => allNames(it).some(sameName));
    const outcome = (item, name, categorySlug, flag) => ({
      item_id: item.id, name, category_slug: categorySlug,
      reused: false, merged: false, created: false, queued: false, ...flag,
    });
    if (match) {
      const name = allNames(match).find(sameName);
      const shown = visibleItems(state).find((e) => e.item.id === match.id);
      if (shown) return outcome(match, name, shown.slug, { reused: true });
      addItem(state, match, slug || match.cat_slug);
      return outcome(match, name, slug || match.cat_slug, { merged: true });
    }
    if (!slug) fail('Please choose a category for the new item.');
    const item = { id: nextId('item'), universal: false, cat_slug: slug, term, names: {}, pending: true, image: str(a.image) || null };
    items.set(item.id, item);
    addItem(state, item, slug);
    return outcome(item, term, slug, { created: true, queued: true });
  },
  'v2/catalog/add-existing': (a, u) => {
    const state = v2State(a, u);
    const item = knownItem(a.item_id);
    addItem(state, item, a.cat_slug == null ? item.cat_slug : subSlug(a.cat_slug));
    return {};
  },
  'v2/catalog/report': (a, u) => {
    const report = { id: nextId('report'), user_id: u.id, item_id: int(a.item_id), term: str(a.term) || null, note: str(a.note) || null };
    reports.push(report);
    console.log(`REPORT ${JSON.stringify(report)}`);
    return {};
  },
  // No translator here: a pending item takes its entered term for every missing language.
  'v2/translate/flush': () => {
    for (const it of items.values()) {
      if (!it.pending) continue;
      for (const lang of LANGS) it.names[lang] = it.names[lang] || it.term;
      it.pending = false;
    }
    return {};
  },
};

// ── HTTP ──────────────────────────────────────────────────────────────────────
function sendJson(res, status, body) {
  const data = Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length });
  res.end(data);
}

function handleApi(req, res, url, text) {
  let body = {};
  try {
    if (text.trim()) body = JSON.parse(text);
  } catch {
    body = null;
  }
  if (!body || typeof body !== 'object' || Array.isArray(body)) return sendJson(res, 400, { ok: false, error: 'Invalid JSON body.' });
  const route = url.searchParams.get('r') || '';
  const handler = Object.hasOwn(routes, route) ? routes[route] : null;
  if (!handler) return sendJson(res, 404, { ok: false, error: 'not implemented' });
  const bearer = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '')?.[1];
  const user = users.get(sessions.get(bearer));
  if (!user && !PUBLIC.has(route)) return sendJson(res, 401, { ok: false, error: 'unauthorized' });
  try {
    sendJson(res, 200, { ok: true, ...handler({ ...Object.fromEntries(url.searchParams), ...body }, user, bearer) });
  } catch (e) {
    if (!(e instanceof ApiError)) {
      console.error(e);
      return sendJson(res, 500, { ok: false, error: 'Internal error.' });
    }
    sendJson(res, 200, { ok: false, error: e.message });
  }
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    if (url.pathname === '/update.json') {
      const apkUrl = `http://${req.headers.host || `127.0.0.1:${server.address().port}`}${APK_PATH}`;
      return sendJson(res, 200, { ...UPDATE, apkUrl });
    }
    if (url.pathname === APK_PATH) {
      res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': APK.length });
      return res.end(APK);
    }
    if (url.pathname !== '/' && url.pathname !== '/index.php') return sendJson(res, 404, { ok: false, error: 'not found' });
    handleApi(req, res, url, Buffer.concat(chunks).toString('utf8'));
  });
});

const port = process.argv[2] ? Number(process.argv[2]) : 8765;
server.listen(port, '127.0.0.1', () => console.log(`listening on 127.0.0.1:${server.address().port}`));
