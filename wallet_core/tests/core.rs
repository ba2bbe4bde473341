use wallet_core::api::*;
use wallet_core::error::WalletError;
use wallet_core::ffi::{Reader, RustBuffer, RustCallStatus, Writer};
use wallet_core::keys::NetworkId;
use wallet_core::{bip39, sync, wallet};

const ABOUT: &str = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
const TRON0: &str = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH";

fn import() -> u64 {
    wallet::import_wallet(ABOUT, "w", "1234", 1, 1).unwrap().session_id
}

fn buf(s: &str) -> RustBuffer {
    RustBuffer::from_vec(s.as_bytes().to_vec())
}

#[test]
fn known_answers_seed_and_first_addresses() {
    let seed = bip39::to_seed(&bip39::parse(&format!("  {}  ", ABOUT.to_uppercase())).unwrap());
    assert_eq!(
        wallet_core::hexs::encode(&seed),
        "5eb00bbddcf069084889a8ab9155568165f5c453ccb85e70811aaed6f6da5fc19a5ac40b389cd370d086206dec8aa6c43daea6690f20ad3d8d48b2d2ce9e38e4"
    );
    let id = import();
    let eth = wallet::get_addresses(id, NetworkId::Ethereum, 1).unwrap();
    assert_eq!(eth[0].address, "0x9858EfFD232B4033E47d90003D41EC34EcaEda94");
    assert_eq!(wallet::get_addresses(id, NetworkId::Tron, 1).unwrap()[0].address, TRON0);
}

#[test]
fn tron_address_validation_rejects_a_changed_character() {
    let check = |a: &str| {
        let mut st = RustCallStatus::new();
        let ok = uniffi_wallet_core_fn_func_validate_tron_address(buf(a), &mut st);
        assert_eq!(st.code, 0);
        ok
    };
    assert_eq!(check(TRON0), 1);
    assert_eq!(check(&TRON0.replacen('U', "V", 1)), 0);
}

#[test]
fn vault_refuses_wrong_pin_and_tampering_across_the_ffi() {
    let mut st = RustCallStatus::new();
    let out = uniffi_wallet_core_fn_func_create_wallet(buf("Main"), buf("1234"), 12, &mut st);
    assert_eq!(st.code, 0);
    let bytes = unsafe { out.into_vec() };
    let mut r = Reader::new(&bytes);
    r.read_u64().unwrap();
    let wallet_id = r.read_string().unwrap();
    assert_eq!(r.read_string().unwrap(), "Main");
    assert_eq!((r.read_u32().unwrap(), r.read_u32().unwrap()), (1, 1));
    let vault = r.read_bytes().unwrap();
    assert!(wallet_id.len() == 32 && wallet_id.bytes().all(|c| c.is_ascii_hexdigit() && !c.is_ascii_uppercase()));

    let unlock = |v: &[u8], pin: &str| {
        let mut w = Writer::new();
        w.put_bytes(v);
        let mut st = RustCallStatus::new();
        let out = uniffi_wallet_core_fn_func_unlock_wallet(RustBuffer::from_vec(w.into_vec()), buf(pin), buf(&wallet_id), &mut st);
        let err = unsafe { st.error_buf.into_vec() };
        drop(unsafe { out.into_vec() });
        (st.code, err)
    };
    assert_eq!(unlock(&vault, "1234").0, 0);
    assert_eq!(unlock(&vault, "9999"), (1, 3i32.to_be_bytes().to_vec()));
    let mut bad = vault.clone();
    *bad.last_mut().unwrap() ^= 1;
    assert_eq!(unlock(&bad, "1234").0, 1);
}

#[test]
fn bad_checksum_word_is_invalid_mnemonic() {
    let words = ABOUT.replace("about", "abandon");
    assert_eq!(bip39::parse(&words).unwrap_err(), WalletError::InvalidMnemonic("checksum".into()));
}

#[test]
fn reveal_token_is_single_use() {
    let id = import();
    let token = wallet::request_seed_reveal(id, "1234").unwrap();
    assert_eq!(wallet::redeem_mnemonic(token).unwrap().join(" "), ABOUT);
    assert_eq!(wallet::redeem_mnemonic(token).unwrap_err(), WalletError::TokenInvalid);
}

#[test]
fn sync_decrypt_refuses_another_revision() {
    let id = import();
    let blob = sync::sync_encrypt(id, "meta", 7, b"hello").unwrap();
    assert_eq!(sync::sync_decrypt(id, "meta", 7, &blob).unwrap(), b"hello");
    assert_eq!(sync::sync_decrypt(id, "meta", 8, &blob).unwrap_err(), WalletError::InvalidInput("sync_blob".into()));
}
