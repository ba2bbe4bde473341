//! The uniffi_wallet_core_fn_func_* exports (all but the four transfer ones, in transfer.rs).
//! Each lifts its arguments (all of them before any can fail, so none leaks), calls the typed
//! operation and lowers the result.

use crate::error::WalletError;
use crate::ffi::{call, lift_bytes, lift_secret, lift_string, lower_bytes, lower_string, Reader, RustBuffer, RustCallStatus, Writer};
use crate::keys::{self, NetworkId};
use crate::wallet::{self, SessionResult};
use crate::{session, sync, vault};
use std::time::Instant;
use zeroize::Zeroizing;

fn lift_network(buf: RustBuffer) -> Result<NetworkId, WalletError> {
    let v = unsafe { buf.into_vec() };
    let mut r = Reader::new(&v);
    let n = NetworkId::from_wire(r.read_i32()?)?;
    r.finish()?;
    Ok(n)
}

fn lift_strings(buf: RustBuffer) -> Result<Vec<String>, WalletError> {
    let v = unsafe { buf.into_vec() };
    let mut r = Reader::new(&v);
    let n = r.read_i32()?;
    let out = (0..n).map(|_| r.read_string()).collect::<Result<Vec<_>, _>>()?;
    r.finish()?;
    Ok(out)
}

fn record(f: impl FnOnce(&mut Writer)) -> RustBuffer {
    let mut w = Writer::new();
    f(&mut w);
    RustBuffer::from_vec(w.into_vec())
}

fn session_result(r: Result<SessionResult, WalletError>) -> Result<RustBuffer, WalletError> {
    let r = r?;
    Ok(record(|w| r.write(w)))
}

fn info_record(info: &vault::WalletInfo) -> RustBuffer {
    record(|w| info.write(w))
}

// ---------------------------------------------------------------- info

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_wallet_core_version(status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || Ok(lower_string(env!("CARGO_PKG_VERSION").to_string())))
}

/// HealthStatus: version, api level 1, build profile, supported networks.
#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_health_check(status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        Ok(record(|w| {
            w.put_string(env!("CARGO_PKG_VERSION"));
            w.put_u32(1);
            w.put_string(if cfg!(debug_assertions) { "debug" } else { "release" });
            w.put_i32(NetworkId::ALL.len() as i32);
            NetworkId::ALL.iter().for_each(|n| w.put_i32(n.to_wire()));
        }))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_echo_probe(input: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || Ok(lower_string(lift_string(input)?)))
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_validate_tron_address(address: RustBuffer, status: &mut RustCallStatus) -> u8 {
    call(status, 0, || Ok(keys::tron_address_decode(&lift_string(address)?).is_some() as u8))
}

/// BenchmarkResult: m, t, p, elapsed ms.
#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_argon2_benchmark(m_kib: u32, t: u32, p: u32, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let start = Instant::now();
        vault::argon2id(b"benchmark", &[0u8; 16], m_kib, t, p)?;
        let ms = start.elapsed().as_millis() as u64;
        Ok(record(|w| {
            w.put_u32(m_kib);
            w.put_u32(t);
            w.put_u32(p);
            w.put_u64(ms);
        }))
    })
}

// ---------------------------------------------------------------- wallets and sessions

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_create_wallet(name: RustBuffer, pin: RustBuffer, words: u8, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let (name, pin) = (lift_string(name), lift_secret(pin));
        session_result(wallet::create_wallet(&name?, &pin?, words))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_import_wallet(
    words: RustBuffer,
    name: RustBuffer,
    pin: RustBuffer,
    evm_accounts: u32,
    tron_accounts: u32,
    status: &mut RustCallStatus,
) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let (words, name, pin) = (lift_secret(words), lift_string(name), lift_secret(pin));
        session_result(wallet::import_wallet(&words?, &name?, &pin?, evm_accounts, tron_accounts))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_unlock_wallet(vault_bytes: RustBuffer, pin: RustBuffer, wallet_id: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let (vault_bytes, pin, wallet_id) = (lift_bytes(vault_bytes), lift_secret(pin), lift_string(wallet_id));
        session_result(wallet::unlock_wallet(&vault_bytes?, &pin?, &wallet_id?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_change_pin(vault_bytes: RustBuffer, old_pin: RustBuffer, new_pin: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let (vault_bytes, old_pin, new_pin) = (lift_bytes(vault_bytes), lift_secret(old_pin), lift_secret(new_pin));
        Ok(lower_bytes(&wallet::change_pin(&vault_bytes?, &old_pin?, &new_pin?)?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_session_info(session_id: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || Ok(info_record(&wallet::session_info(session_id)?)))
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_lock_session(session_id: u64, status: &mut RustCallStatus) {
    call(status, (), || {
        session::lock(session_id);
        Ok(())
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_lock_all_sessions(status: &mut RustCallStatus) {
    call(status, (), || {
        session::lock_all();
        Ok(())
    })
}

// ---------------------------------------------------------------- accounts and addresses

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_add_account(session_id: u64, network: RustBuffer, pin: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let (network, pin) = (lift_network(network), lift_secret(pin));
        session_result(wallet::add_account(session_id, network?, &pin?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_set_account_counts(
    session_id: u64,
    evm_accounts: u32,
    tron_accounts: u32,
    pin: RustBuffer,
    status: &mut RustCallStatus,
) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let pin = lift_secret(pin)?;
        session_result(wallet::set_account_counts(session_id, evm_accounts, tron_accounts, &pin))
    })
}

/// Sequence<AccountAddress>.
#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_get_addresses(session_id: u64, network: RustBuffer, count: u32, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let list = wallet::get_addresses(session_id, lift_network(network)?, count)?;
        Ok(record(|w| {
            w.put_i32(list.len() as i32);
            list.iter().for_each(|a| a.write(w));
        }))
    })
}

// ---------------------------------------------------------------- seed reveal and verification

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_request_seed_reveal(session_id: u64, pin: RustBuffer, status: &mut RustCallStatus) -> u64 {
    call(status, 0, || wallet::request_seed_reveal(session_id, &lift_secret(pin)?))
}

/// Sequence<String> of the words.
#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_sensitiveview_redeem_mnemonic(token: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let words = Zeroizing::new(wallet::redeem_mnemonic(token)?);
        Ok(record(|w| {
            w.put_i32(words.len() as i32);
            words.iter().for_each(|s| w.put_string(s));
        }))
    })
}

/// VerificationChallenge: Sequence<UInt> of positions.
#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_verification_challenge(session_id: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let p = wallet::verification_challenge(session_id)?;
        Ok(record(|w| {
            w.put_i32(p.len() as i32);
            p.iter().for_each(|&x| w.put_u32(x));
        }))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_verification_submit(session_id: u64, answers: RustBuffer, status: &mut RustCallStatus) -> u8 {
    call(status, 0, || {
        let answers = Zeroizing::new(lift_strings(answers)?);
        Ok(wallet::verification_submit(session_id, &answers)? as u8)
    })
}

// ---------------------------------------------------------------- sync

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_sync_id(session_id: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || Ok(lower_string(sync::sync_id(session_id)?)))
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_sync_encrypt(session_id: u64, kind: RustBuffer, revision: u64, plaintext: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let (kind, plaintext) = (lift_string(kind), lift_bytes(plaintext).map(Zeroizing::new));
        Ok(lower_bytes(&sync::sync_encrypt(session_id, &kind?, revision, &plaintext?)?))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_sync_decrypt(session_id: u64, kind: RustBuffer, revision: u64, blob: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let (kind, blob) = (lift_string(kind), lift_bytes(blob));
        let plain = Zeroizing::new(sync::sync_decrypt(session_id, &kind?, revision, &blob?)?);
        Ok(lower_bytes(&plain))
    })
}
